// Stand-in for the MPAndroidChart library's Description, written for this project: only the members
// the app calls.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "Description Label";

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}

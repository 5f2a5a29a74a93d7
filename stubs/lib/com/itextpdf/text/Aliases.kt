// Stand-in for the iText 5 library's com.itextpdf.text classes, written for this project: only the
// names the app uses, handed on to OpenPDF (com.lowagie.text), which has the same classes and members.
// BaseColor is OpenPDF's java.awt.Color. Font differs, see Font.kt.
package com.itextpdf.text

typealias Document = com.lowagie.text.Document
typealias DocumentException = com.lowagie.text.DocumentException
typealias Element = com.lowagie.text.Element
typealias Image = com.lowagie.text.Image
typealias PageSize = com.lowagie.text.PageSize
typealias Paragraph = com.lowagie.text.Paragraph
typealias Phrase = com.lowagie.text.Phrase
typealias BaseColor = java.awt.Color

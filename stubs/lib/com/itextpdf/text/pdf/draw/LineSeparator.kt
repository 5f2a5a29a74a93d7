// Stand-in for the iText 5 library's com.itextpdf.text.pdf.draw.LineSeparator, written for this
// project: handed on to OpenPDF's class of the same name and members.
package com.itextpdf.text.pdf.draw

typealias LineSeparator = com.lowagie.text.pdf.draw.LineSeparator

// Stand-in for the iText 5 library's com.itextpdf.text.pdf classes, written for this project: only the
// names the app uses, handed on to OpenPDF (com.lowagie.text.pdf), which has the same members.
package com.itextpdf.text.pdf

typealias BaseFont = com.lowagie.text.pdf.BaseFont
typealias PdfPCell = com.lowagie.text.pdf.PdfPCell
typealias PdfPTable = com.lowagie.text.pdf.PdfPTable
typealias PdfWriter = com.lowagie.text.pdf.PdfWriter

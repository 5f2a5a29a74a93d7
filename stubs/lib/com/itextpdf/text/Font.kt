// Stand-in for the iText 5 library's com.itextpdf.text.Font, written for this project: only the
// members the app calls. An OpenPDF Font that also takes iText's Font.FontFamily.
package com.itextpdf.text

import com.lowagie.text.pdf.BaseFont

class Font : com.lowagie.text.Font {
    enum class FontFamily(val id: Int) { COURIER(com.lowagie.text.Font.COURIER) }

    constructor(family: FontFamily) : super(family.id)
    constructor(baseFont: BaseFont, size: Float) : super(baseFont, size)
}

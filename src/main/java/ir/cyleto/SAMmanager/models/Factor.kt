/*
 * Holds one factor record with IDs, dates, a price and a status, and makes it Parcelable for
 * Android. The companion Parceler writes the fields in one fixed order, and create reads them back
 * in that same order. It passes them straight into the nine-argument constructor, so both sides
 * must be kept in step.
 */
package ir.cyleto.SAMmanager.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parceler
import kotlinx.android.parcel.Parcelize

@Parcelize
class Factor() : Parcelable {

    var Fc_ID: Int = 0
    var Sc_ID: Int = 0
    var St_ID: String = ""
    var Fc_Date: String = ""
    var Fc_PayDate: String = ""
    var Fc_Price: Long = 0
    var Fc_descripte: String = ""
    var Fc_StatusID: Int = 0
    var Fc_Statuse: String = ""

    constructor(_Fc_ID: Int, _Sc_ID: Int, _St_ID: String, _Fc_Date: String, _Fc_PayDate: String, _Fc_Price: Long, _Fc_descripte: String, _Fc_StatusID: Int, _Fc_Statuse: String) : this() {
        this.Fc_ID = _Fc_ID
        this.Sc_ID = _Sc_ID
        this.St_ID = _St_ID
        this.Fc_Date = _Fc_Date
        this.Fc_PayDate = _Fc_PayDate
        this.Fc_Price = _Fc_Price
        this.Fc_descripte = _Fc_descripte
        this.Fc_StatusID = _Fc_StatusID
        this.Fc_Statuse = _Fc_Statuse
    }

    // The fields are not in the primary constructor, so they are written and read here.
    companion object : Parceler<Factor> {
        /**
         * The write order must match the read order in create: Int, Int, String, String, String,
         * Long, String, Int, String. If a field is moved or added on only one side, every later
         * value is misread.
         */
        override fun Factor.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(Fc_ID)
            parcel.writeInt(Sc_ID)
            // These String properties are non-null types, so no null is written here.
            parcel.writeString(St_ID)
            parcel.writeString(Fc_Date)
            parcel.writeString(Fc_PayDate)
            // Fc_Price is a Long, so it needs writeLong here and readLong in create.
            parcel.writeLong(Fc_Price)
            parcel.writeString(Fc_descripte)
            parcel.writeInt(Fc_StatusID)
            parcel.writeString(Fc_Statuse)
        }

        /**
         * Kotlin evaluates arguments left to right, so the reads follow the write order. Each !!
         * throws NullPointerException if a string slot holds null.
         */
        override fun create(parcel: Parcel) = Factor(parcel.readInt(), parcel.readInt(), parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readLong(), parcel.readString()!!, parcel.readInt(), parcel.readString()!!)
    }
}

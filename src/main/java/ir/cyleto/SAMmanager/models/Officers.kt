/*
 * Plain holder for an officer's id, name and office, set after the empty constructor or all at
 * once.
 */
package ir.cyleto.SAMmanager.models

class Officers() {

    var Ofc_ID: Int = 0
    var Ofc_Name: String = ""
    var Ofc_office: String = ""

    constructor(_Ofc_ID: Int, _Ofc_Name: String, _Ofc_office: String) : this(){
        Ofc_ID = _Ofc_ID
        Ofc_Name = _Ofc_Name
        Ofc_office = _Ofc_office
    }

}

/*
 * Plain holder for one scheduled exam entry. The no-argument constructor leaves every field at 0
 * or an empty string, and the six-argument one sets all six fields.
 */
package ir.cyleto.SAMmanager.models

class ExmSchedule() {

    var ExmSc_ID: Int = 0
    var ExmSc_Name: String = ""
    var Le_Name: String = ""
    var ExmSc_DayName: String = ""
    var ExmSc_Date: String = ""
    var ExmSc_Time: String = ""

    constructor(_ExmSc_ID: Int, _ExmSc_Name: String, _Le_Name: String, _ExmSc_DayName: String, _ExmSc_Date: String, _ExmSc_Time: String) : this() {
        this.ExmSc_ID = _ExmSc_ID
        this.ExmSc_Name = _ExmSc_Name
        this.Le_Name = _Le_Name
        this.ExmSc_DayName = _ExmSc_DayName
        this.ExmSc_Date = _ExmSc_Date
        this.ExmSc_Time = _ExmSc_Time
    }
}

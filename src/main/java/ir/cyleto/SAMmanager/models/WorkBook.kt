/*
 * Plain mutable holder pairing a lesson name and score with a workbook's name and ID.
 */
package ir.cyleto.SAMmanager.models

class WorkBook {
    var Le_Name = ""
    var WB_Name = ""
    var WB_ID = 0
    var Le_Score = 0.0
}

/*
 * Plain holder of one educational file's ids, date, title and summary.
 */
package ir.cyleto.SAMmanager.models

class EduFiles {
    var EdF_ID=0
    var Le_ID=0
    var EdF_Date=""
    var Te_ID=""
    var EdF_Title=""
    var EdF_Summary=""
}

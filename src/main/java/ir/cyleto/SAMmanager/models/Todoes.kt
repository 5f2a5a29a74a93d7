/*
 * Plain holder for a to-do's name, description and date, all kept as strings that default to
 * empty.
 */
package ir.cyleto.SAMmanager.models

class Todoes {
    var Todo_Name = ""
    var Todo_Descripte = ""
    var Todo_Date = ""

    constructor() {}

    constructor(_Todo_Name: String, _Todo_Descripte: String, _Todo_Date: String) {
        Todo_Name = _Todo_Name
        Todo_Descripte = _Todo_Descripte
        Todo_Date = _Todo_Date
    }
}

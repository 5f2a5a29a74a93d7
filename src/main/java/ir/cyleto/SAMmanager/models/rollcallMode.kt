/*
 * Lists six rollcall modes: roll call, absent list, homework visit, exam, score list and student
 * selection.
 */
package ir.cyleto.SAMmanager.models

enum class rollcallMode{
    ROLLCALL,
    ABSENTLIST,
    HOMEWORKVISIT,
    EXAM,
    SCORELIST,
    SELECTSTUDENTS,
}

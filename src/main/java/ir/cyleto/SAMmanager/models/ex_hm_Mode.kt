/*
 * Names the three record kinds handled together: exams, homework and discipline.
 */
package ir.cyleto.SAMmanager.models

enum class ex_hm_Mode {
    EXAM,
    HOMEWORK,
    DISCIPLINE
}

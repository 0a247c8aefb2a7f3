package com.selrifen.www.selflearning.module.report

import androidx.fragment.app.FragmentManager
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.util.UiHelper

/**
 * A tap on the book name in the report header: the user picks another textbook, whose chapters
 * are then shown with their statistics for the current term.
 */
class ReportBookClickListener private constructor(
        private val fragmentManager: () -> FragmentManager,
        private val books: List<Chapter>,
        private val bookNames: ArrayList<String>,
        private val showBook: (Chapter, String) -> Unit
) : (String) -> Unit {

    constructor(activity: UserReportActivity) : this({ activity.supportFragmentManager }, activity.books, activity.bookNameList, { book, name ->
        activity.adapter.setBookName(name)
        activity.adapter.setNewData(book.subLessons)
        activity.getChapterStatistics(activity.currentTerm.semesterBeginTime, activity.currentTerm.semesterEndTime,
                *codesOf(book).toTypedArray())
    })

    constructor(fragment: UserReportFragment) : this({ fragment.childFragmentManager }, fragment.books, fragment.bookNameList, { book, name ->
        fragment.currentBookCode = book.textBookCode ?: ""
        fragment.adapter.setBookName(name)
        fragment.adapter.setNewData(book.subLessons)
        fragment.getChapterStatistics()
    })

    override fun invoke(bookName: String) {
        if (bookNames.isEmpty()) return
        UiHelper.showSingleChoiceDialog(fragmentManager(), "选择教材", Math.max(0, bookNames.indexOf(bookName)), bookNames) { position ->
            showBook(books[position], bookNames[position])
        }
    }

    companion object {
        // The codes of a book's chapters and their sections (the first sub-lesson is the header
        // placeholder without a code).
        private fun codesOf(book: Chapter): List<String> =
                book.subLessons.flatMap { chapter -> listOf(chapter.textBookCode) + chapter.subLessons.map { it.textBookCode } }
                        .filterNotNull()
    }
}

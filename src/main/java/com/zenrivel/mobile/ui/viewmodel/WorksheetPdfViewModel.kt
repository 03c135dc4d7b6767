/*
 * Loads module detail and progress through repository-backed LiveData, and exports a JSON array of
 * worksheet components to an A4 PDF in app-private storage. exportPdf walks the sections, then
 * each section's groups, then each group's blocks. Each piece of text becomes a StaticLayout that
 * drawLayoutOnPage places on a page. Pagination state, meaning the open page and the current
 * vertical offset, lives on the PdfPrintDocument and is shared by every draw call, so drawing must
 * run strictly in document order. When export finishes, the file is published through pdfFile.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.repository.getGroups
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getTitle
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.ModuleDetailLoader
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.ProgressLiveData
import com.zenrivel.mobile.repository.ResponseLiveData
import com.zenrivel.mobile.util.Logging
import com.zenrivel.mobile.util.subscribeCompletableAction
import java.io.File
import java.io.IOException
import java.util.Locale

class WorksheetPdfViewModel : BaseViewModel() {

    private val componentStore = ModuleDetailLoader(::dataProvider)
    private val pdfFileData: MutableLiveData<File> = MutableLiveData()
    private val progressStore = ProgressLiveData(::dataProvider)

    val pdfFile: LiveData<File>
        get() = pdfFileData

    val componentData: ResponseLiveData<JsonObject>
        get() = componentStore

    val progressData: LiveData<PIResponse<out JsonObject>>
        get() = progressStore

    /**
     * Results arrive through progressData, because that getter exposes this same store.
     */
    fun updateProgress(moduleId: String, progressId: String, component: JsonObject, progress: JsonObject) {
        progressStore.fetchProgress(moduleId, progressId, component, progress)
    }

    /**
     * Despite its name, this reloads the module detail, so the result arrives in componentData and
     * not in progressData.
     */
    fun resetProgress(moduleId: String, progressId: String) {
        componentStore.fetchModuleDetail(moduleId, progressId)
    }

    @SuppressLint("InflateParams", "DefaultLocale")
    private fun drawSection(document: PdfPrintDocument, item: JsonObject) {
        item.getTitle()?.let { text ->
            val cleanedText = text.takeIf { it.isNotEmpty() }
            cleanedText?.let { validText ->
                val layout = buildLayout(document, validText.uppercase(Locale.getDefault()), document.titlePaint)
                document.drawLayoutOnPage(layout)
                document.currentY += 4
            }
        }
        item.getDescription()?.let { description ->
            val validDescription = description.takeIf { it.isNotEmpty() }
            validDescription?.let { nonEmptyDescription ->
                val layout = buildLayout(document, nonEmptyDescription, document.descriptionPaint)
                document.drawLayoutOnPage(layout)
                document.currentY += 4
            }
        }
        item.getGroups()?.map { it.asJsonObject }?.forEach { group ->
            drawGroup(document, group)
            document.currentY += 4
        }
    }

    @SuppressLint("InflateParams", "DefaultLocale")
    private fun drawGroup(document: PdfPrintDocument, group: JsonObject) {
        group.getTitle()?.let { text ->
            val cleanedText = text.takeIf { it.isNotEmpty() }
            cleanedText?.let { validText ->
                val layout = buildLayout(document, validText.uppercase(Locale.getDefault()), document.subtitlePaint)
                document.drawLayoutOnPage(layout)
                document.currentY += 4
            }
        }
        PostUtils.getBlocks(group)?.map { it.asJsonObject }?.forEach { body ->
            drawBody(document, body)
        }
    }

    @SuppressLint("InflateParams")
    private fun drawBody(document: PdfPrintDocument, body: JsonObject) {
        body.getTitle()?.let { text ->
            val cleanedText = text.takeIf { it.isNotEmpty() }
            cleanedText?.let { validText ->
                val layout = buildLayout(document, validText, document.smallPaint)
                document.drawLayoutOnPage(layout)
            }
        }
        PostUtils.getText(body)?.let { text ->
            val cleanedText = text.takeIf { it.isNotEmpty() }
            cleanedText?.let { validText ->
                val layout = buildLayout(document, validText, document.blockTextPaint)
                document.drawLayoutOnPage(layout)
                document.currentY += 4
            }
        }
    }

    /**
     * PrintAttributes.Margins are given in mils, so 500 on each side is half an inch.
     */
    fun exportPdf(context: Context, components: JsonArray, name: String) {
        val attributes =
            PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins(500, 500, 500, 500)).build()
        subscribeCompletableAction {
            try {
                val document = PdfPrintDocument(context, attributes)
                try {
                    components.map { it.asJsonObject }.forEach { section ->
                        drawSection(document, section)
                        document.currentY += 4
                    }
                    // The page still open after the last section has to be finished before the
                    // document is written out.
                    document.currentPage?.let { document.finishPage(it) }
                    // MODE_PRIVATE replaces any existing file with this name. getFileStreamPath
                    // below resolves the same path in the app's files directory.
                    context.openFileOutput("$name.pdf", Context.MODE_PRIVATE).use { document.writeTo(it) }
                } finally {
                    // Closing in finally releases the document even when drawing or writing
                    // throws.
                    document.close()
                }
                pdfFileData.postValue(context.getFileStreamPath("$name.pdf"))
            } catch (error: IOException) {
                Logging.debug("error", error.localizedMessage)
            }
        }
    }

    private fun buildLayout(
        document: PdfPrintDocument,
        text: String,
        paint: TextPaint,
    ): StaticLayout {
        return StaticLayout
            .Builder.obtain(text, 0, text.length, paint, document.pageWidth - 72).build()
    }

    /**
     * The first page (number 0) is started lazily on the first draw. When a layout fits, currentY
     * moves down by the layout's height, so the next layout starts directly below it.
     */
    private fun PdfPrintDocument.drawLayoutOnPage(layout: StaticLayout) {
        if (currentPage == null) {
            currentPage = startPage(0)
        }
        currentPage?.let { page ->
            when (drawIfFits(page, layout, currentY)) {
                true -> {
                    currentY += layout.height
                }
                else -> {
                    // Page is full: continue on the next page
                    finishPage(page)
                    currentY = 0
                    // currentPage still refers to the finished page when this is evaluated, so the
                    // new number is the previous one plus 1. For example, page 0 is followed by
                    // page 1.
                    currentPage = startPage((currentPage?.info?.pageNumber ?: 0) + 1)
                    // Retries on the new page. A layout at the top of a page is always drawn, so
                    // the recursion stops there.
                    drawLayoutOnPage(layout)
                }
            }
        }
    }

    /**
     * A layout fits when its bottom stays at least 72 points above the page bottom. On A4 (height
     * 842) the limit is 770, so top 700 with height 80 gives 780 and the call returns false. At
     * top 0 the layout is always drawn.
     */
    private fun drawIfFits(
        page: PdfDocument.Page,
        layout: StaticLayout,
        top: Int,
    ): Boolean {
        var result = false
        if (top == 0 || top + layout.height <= page.info.pageHeight - 72) {
            // save and restore keep the translation from carrying over to the next layout drawn on
            // this canvas.
            page.canvas.save()
            page.canvas.translate(0f, top.toFloat())
            layout.draw(page.canvas)
            page.canvas.restore()
            result = true
        }
        return result
    }

    /**
     * Carries the shared pagination state, meaning the open page and the y offset where the next
     * layout starts, along with one paint per text level. The paints are built once per document
     * from the context's colors.
     */
    class PdfPrintDocument(
        private val context: Context,
        attributes: PrintAttributes,
        var currentPage: PdfDocument.Page? = null,
        var currentY: Int = 0,
    ) : PrintedPdfDocument(context, attributes) {
        /**
         * The text sizes step down from title (20) to subtitle (18) to description (16) to block
         * title and block text (14). Bold separates the description and block titles from plain
         * text of the same level.
         */
        val titlePaint =
            TextPaint().apply {
                color = ContextCompat.getColor(context, R.color.module_worksheet_component_title)
                textSize = 20f
            }

        val descriptionPaint =
            TextPaint().apply {
                color = ContextCompat.getColor(context, R.color.module_worksheet_component_description)
                textSize = 16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
        val subtitlePaint =
            TextPaint().apply {
                color = ContextCompat.getColor(context, R.color.module_worksheet_component_title)
                textSize = 18f
                letterSpacing = 0.05f
            }
        val smallPaint =
            TextPaint().apply {
                color = ContextCompat.getColor(context, R.color.module_worksheet_component_description)
                textSize = 14f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
        val blockTextPaint =
            TextPaint()
                .apply {
                    color = ContextCompat.getColor(context, R.color.module_worksheet_block_text)
                    textSize = 14f
                }
    }
}

/** The module worksheet screen's name for this view model. */
typealias WorksheetViewModel = WorksheetPdfViewModel

/*
 * Exercises the PostUtils helpers that read and write the JSON the API client passes around. It
 * covers a paged body with data and paging, an error body with code, message and details, and
 * values of the wrong shape or type. Readers return null or false for absent or mismatched input.
 * The duration parser turns m:ss and h:mm:ss text into seconds.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class PostUtilsTest {
    @Test
    fun pagedAndErrorBodiesParseAsTheApiClientNeedsThem() {
        // Built as ApiClient.toPagedResponse builds it from a list body and its headers.
        val page = JsonObject().also { v ->
            PostUtils.putData(v, PostUtils.gson.fromJson("""[{"id": "p1"}]""", JsonArray::class.java))
            PostUtils.putPaging(v, JsonObject().also { p ->
                PostUtils.putNextPage(p, "2")
                PostUtils.putTotal(p, 41)
            })
        }
        // A round trip through Gson text confirms that the writers and readers agree on key names.
        val read = PostUtils.parseJson(PostUtils.gson.toJson(page))!!
        assertEquals("p1", PostUtils.getId(PostUtils.toMediaList(read)!![0].asJsonObject))
        assertEquals("2", PostUtils.getPageKey(PostUtils.getContentItem(read)))

        val error = PostUtils.parseJson("""{"code": "BR008", "message": "Locked", "data": {"lock_date": "2024-05-06"}}""")
        assertEquals("BR008", PostUtils.getErrorCode(error))
        assertEquals("Locked", PostUtils.getErrorMessage(error))
        assertEquals("2024-05-06", PostUtils.getErrorDetails(error).lockDate)
    }

    @Test
    fun missingOrForeignValuesReadAsAbsent() {
        // A non-JSON body and a top-level array both parse to null, so callers only ever get
        // objects.
        assertNull(PostUtils.parseJson("<html>Bad gateway</html>"))
        assertNull(PostUtils.parseJson("[1, 2]"))
        // String values "true" and "3" are still read as a boolean and a count. A null next_page
        // reads as no further page, and absent keys read as null or false.
        val last = PostUtils.parseJson("""{"paging": {"next_page": null}, "locked": "true", "count": "3"}""")
        assertNull(PostUtils.getPageKey(PostUtils.getContentItem(last)))
        assertNull(PostUtils.getErrorCode(null))
        assertEquals(true, PostUtils.isLocked(last))
        assertFalse(PostUtils.isDone(last))
        assertEquals(3, last.countOf())
        assertNull(PostUtils.isSelected(last))
        assertNull(last.getAuthor())
    }

    @Test
    fun durationTextGivesSeconds() {
        // 1:05 is 1×60+5 = 65, and 1:02:05 is 1×3600+2×60+5 = 3725.
        assertEquals(65, "1:05".toSeconds())
        assertEquals(3725, "1:02:05".toSeconds())
        assertNull("soon".toSeconds())
        assertNull((null as String?).toSeconds())
    }
}

/*
 * Reads raw resources as newline-terminated text and joins three of them into a single fragment
 * shader source.
 */
package com.tormevia.s10camera.s10galaxycamera.utils.reader

import android.content.Context

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

object RawReader {
    fun readTextFileFromRes(context: Context, resId: Int): String {
        val strBuild = StringBuilder()
        // Closing the reader after the loop closes the stream under it too.
        val `is`: InputStream = context.getResources().openRawResource(resId)
        val isr = InputStreamReader(`is`)
        val reader = BufferedReader(isr)
        // The first readLine runs before the try, so an IOException there reaches the caller
        // instead of being printed.
        var line: String? = reader.readLine()
        try {
            while (line != null) {
                // Every line gets a trailing newline, so lines "a" and "b" give "a\nb\n" whether
                // or not the resource ended with one.
                strBuild.append(line).append('\n')
                line = reader.readLine()
            }
        } catch (e: IOException) {
            // After a read error the loop stops, and the text read so far is still returned.
            e.printStackTrace()
        } finally {
            reader.close()
        }
        return strBuild.toString()
    }

    // Joins the three shader sources with a newline between each part
    fun readFragment(
        context: Context,
        resBase: Int,
        resFilter: Int,
        resMain: Int,
    ): String {
        // Each part already ends with a newline, so the separators leave one blank line between
        // parts.
        return readTextFileFromRes(context, resBase) + "\n" + readTextFileFromRes(context, resFilter) + "\n" +
            readTextFileFromRes(context, resMain)
    }
}

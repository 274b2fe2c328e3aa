/*
 * Android helpers the UI calls with a Context: toasts, links, clipboard, email, sharing, plus QR
 * rendering, image shrinking for uploads and display formatting of dates, counts and sizes. Each
 * extension has a plain twin taking the Context first, under a distinct JVM name. Link actions go
 * through openUrl, and user-facing text goes through tr, so it follows the in-app language.
 */
package com.brilezo.app.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.widget.Toast
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.brilezo.app.data.UploadPart
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.Locale

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
@JvmName("toastOn") fun toast(context: Context, msg: String) = context.toast(msg)

fun Context.openUrl(url: String) {
    // NEW_TASK lets a non-Activity Context start the viewer; any failure from startActivity, such
    // as no matching app, is swallowed and shown as a toast.
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { toast(tr("No app can open this link.", "Nessuna app può aprire questo link.")) }
}
@JvmName("openUrlOn") fun openUrl(context: Context, url: String) = context.openUrl(url)

fun Context.copyText(text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("BrileZo", text))
    toast(tr("Copied!", "Copiato!"))
}
@JvmName("copyTextOn") fun copyText(context: Context, text: String) = context.copyText(text)

fun Context.sendEmail(to: String, subject: String = "") {
    // Only the subject is percent-encoded; the recipient is inserted as given.
    val uri = "mailto:$to?subject=" + Uri.encode(subject)
    openUrl(uri)
}
@JvmName("sendEmailOn") fun sendEmail(context: Context, to: String, subject: String = "") = context.sendEmail(to, subject)

/**
 * In-app sharing (opens native share sheet or the platform's composer with
 * the link + message prefilled). Returns the platform, or null if unknown.
 */
fun Context.shareTo(platform: String, url: String, title: String): String? {
    val blurb = "$title — BrileZo: " + tr(
        "free projects created with AI", "progetti gratuiti creati con l'AI"
    )
    fun encode(text: String) = URLEncoder.encode(text, "UTF-8")
    // Known keys run their action and return the key; an unknown key returns null before any side
    // effect.
    when (platform) {
        "native" -> {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, "$blurb\n$url")
            }
            startActivity(Intent.createChooser(send, tr("Share with", "Condividi con"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        "whatsapp" -> openUrl("https://wa.me/?text=" + encode("$blurb $url"))
        "telegram" -> openUrl("https://t.me/share/url?url=" + encode(url) + "&text=" + encode(blurb))
        "facebook" -> openUrl("https://www.facebook.com/sharer/sharer.php?u=" + encode(url))
        "x" -> openUrl("https://twitter.com/intent/tweet?url=" + encode(url) + "&text=" + encode(blurb))
        "linkedin" -> openUrl("https://www.linkedin.com/sharing/share-offsite/?url=" + encode(url))
        "instagram" -> {
            // This branch copies the URL instead of building a share link, then opens the
            // installed app or, if absent, its website.
            copyText(url)
            toast(tr("Link copied! Paste it in your Instagram story or bio.",
                "Link copiato! Incollalo nella tua storia o nella bio di Instagram."))
            val instagram = packageManager.getLaunchIntentForPackage("com.instagram.android")
            if (instagram != null) startActivity(instagram) else openUrl("https://www.instagram.com/")
        }
        "copy" -> copyText(url)
        else -> return null
    }
    return platform
}
@JvmName("shareToOn") fun shareTo(context: Context, platform: String, url: String, title: String) = context.shareTo(platform, url, title)

/** Builds a QR-code bitmap (in-app, no external service) via ZXing. */
fun qrBitmap(content: String, size: Int = 720): ImageBitmap {
    // The matrix is requested at size by size with a one-module margin, so each matrix cell maps
    // to one bitmap pixel in the loop below.
    val matrix = QRCodeWriter().encode(
        content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1)
    )
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    for (x in 0 until size) for (y in 0 until size) {
        bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    }
    return bmp.asImageBitmap()
}

/**
 * Reads a picked image, scales it down (max 1600px wide) and re-encodes as JPEG
 * so uploads stay small.
 */
fun Context.imagePart(uri: Uri, field: String): UploadPart? = runCatching {
    // The first pass reads only the dimensions into opts, so no pixel memory is allocated.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    val maxDim = 1600
    var sample = 1
    // Doubles the sample factor while the subsampled width would still be at least 1600; a 4000px
    // width gives 2 (2000 ≥ 1600, then 1000 stops), and an unread width leaves 1.
    while (opts.outWidth / (sample * 2) >= maxDim) sample *= 2
    val bmp = contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    // Scales the decoded width to exactly 1600 while keeping the aspect ratio; a 2000×1500 decode
    // becomes 1600×1200.
    val scaled = if (bmp.width > maxDim) {
        val height = (bmp.height * maxDim.toFloat() / bmp.width).toInt()
        Bitmap.createScaledBitmap(bmp, maxDim, height, true)
    } else bmp
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
    // The timestamp gives each part a distinct file name; any exception in the pipeline becomes
    // null through getOrNull.
    UploadPart(field, "image_${System.currentTimeMillis()}.jpg", "image/jpeg", out.toByteArray())
}.getOrNull()
@JvmName("imagePartOn") fun imagePart(context: Context, uri: Uri, field: String) = context.imagePart(uri, field)

fun fmtDate(dateTime: String?, withTime: Boolean = false): String {
    // Expects a yyyy-MM-dd prefix, optionally followed by a separator and hh:mm, and slices fixed
    // positions into dd/MM/yyyy. It adds hh:mm only when withTime is set and there are at least 16
    // characters; input that is blank or shorter than 10 characters gives an empty string.
    if (dateTime.isNullOrBlank() || dateTime.length < 10) return ""
    val date = "${dateTime.substring(8, 10)}/${dateTime.substring(5, 7)}/${dateTime.substring(0, 4)}"
    return if (withTime && dateTime.length >= 16) "$date ${dateTime.substring(11, 16)}" else date
}
@JvmName("fmtDateOf") fun String?.fmtDate(withTime: Boolean = false): String = fmtDate(this, withTime)

fun shortNum(n: Int): String = when {
    // Uses one decimal with a US decimal point and drops a trailing .0, so 1500 gives 1.5K and
    // 2000 gives 2K.
    n >= 1_000_000 -> "%.1fM".format(Locale.US, n / 1_000_000f).replace(".0M", "M")
    n >= 1_000 -> "%.1fK".format(Locale.US, n / 1_000f).replace(".0K", "K")
    else -> n.toString()
}

fun humanBytes(bytes: Long): String = when {
    // Uses binary units. GB and MB keep one decimal, while KB uses integer division, so 1536 bytes
    // gives 1 KB.
    bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(Locale.US, bytes / (1024f * 1024 * 1024))
    bytes >= 1024L * 1024 -> "%.1f MB".format(Locale.US, bytes / (1024f * 1024))
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}
@JvmName("humanBytesOf") fun Long.humanBytes(): String = humanBytes(this)

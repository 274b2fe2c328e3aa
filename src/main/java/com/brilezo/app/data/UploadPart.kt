package com.brilezo.app.data

/** A file part for a multipart upload. */
class UploadPart(val field: String, val fileName: String, val mime: String, val bytes: ByteArray)

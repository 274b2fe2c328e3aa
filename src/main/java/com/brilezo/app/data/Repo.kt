package com.brilezo.app.data

import org.json.JSONObject

// Thin wrappers that route through Api and unwrap ApiResult into Kotlin Result.
suspend fun fetch(path: String, query: Map<String, String> = emptyMap()): Result<JSONObject> {
    val r = Api.get(path, query)
    // On failure only r.error survives, as the exception message, and the response json is not
    // passed on.
    return if (r.ok) Result.success(r.json) else Result.failure(Exception(r.error))
}

suspend fun action(
    path: String,
    fields: Map<String, String> = emptyMap(),
    files: List<UploadPart> = emptyList(),
): Result<JSONObject> {
    val r = Api.post(path, fields, files)
    return if (r.ok) Result.success(r.json) else Result.failure(Exception(r.error))
}

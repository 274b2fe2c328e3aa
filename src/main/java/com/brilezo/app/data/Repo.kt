package com.brilezo.app.data

import org.json.JSONObject

// Thin wrappers that route through Api and unwrap ApiResult into Kotlin Result.
suspend fun fetch(path: String, query: Map<String, String> = emptyMap()): Result<JSONObject> {
    val result = Api.get(path, query)
    // On failure only result.error survives, as the exception message, and the response json is not
    // passed on.
    return if (result.ok) Result.success(result.json) else Result.failure(Exception(result.error))
}

suspend fun action(
    path: String,
    fields: Map<String, String> = emptyMap(),
    files: List<UploadPart> = emptyList(),
): Result<JSONObject> {
    val result = Api.post(path, fields, files)
    return if (result.ok) Result.success(result.json) else Result.failure(Exception(result.error))
}

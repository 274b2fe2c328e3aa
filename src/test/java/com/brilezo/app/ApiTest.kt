package com.brilezo.app

import android.graphics.Bitmap
import com.brilezo.app.data.Api
import com.brilezo.app.data.Session
import com.brilezo.app.data.UploadPart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.URL

/** The app's Api against the stand-in: multipart uploads, 401 handling, server messages. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun multipartUploadComesBackAsServedUrl() = runBlocking {
        standIn.signUp()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val r = Api.post("/me", mapOf("name" to "Ada Città"), listOf(UploadPart("avatar", "a.png", "image/png", png)))
        assertTrue(r.error, r.ok)
        val user = r.json.getJSONObject("user")
        assertEquals("Ada Città", user.getString("name"))
        val url = user.getString("avatar_url")
        assertTrue(url, url.startsWith(standIn.server.url))
        assertArrayEquals(png, URL(url).readBytes())
    }

    @Test
    fun unauthorizedAnswerLogsOutLocally() = runBlocking {
        Session.init(standIn.context)
        val token = standIn.signUp().getString("token")
        assertTrue(Api.post("/auth/logout").ok)
        Api.token = token
        val r = Api.get("/me")
        assertFalse(r.ok)
        assertNull(Session.user)
        assertNull(Api.token)
    }

    @Test
    fun serverMessageIsTheError() = runBlocking {
        standIn.signUp()
        Session.setLang(standIn.context, "it")
        val r = Api.post("/auth/login", mapOf("email" to "ada@example.test", "password" to "wrong-one"))
        assertFalse(r.ok)
        assertEquals(r.json.getString("error"), r.error)
        assertTrue(r.error, r.error!!.contains("password", ignoreCase = true))
    }
}

package com.alvitra.app

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class I11ScratchTest {
    @Test
    fun scratch() {
        val fut = Glide.with(appContext).asBitmap().load(TestServer.url + "/uploads/post-market.png").submit()
        var res: Any? = null
        Thread { res = try { fut.get() } catch (e: Throwable) { e } }.start()
        try { waitUntil { res != null } } catch (e: Throwable) { println("SCRATCH timeout") }
        println("SCRATCH res=$res")
        val b = res as? Bitmap ?: return
        println("SCRATCH cfg=${b.config} w=${b.width} rec=${b.isRecycled}")
        try { val o = ByteArrayOutputStream(); println("SCRATCH compress=" + b.compress(Bitmap.CompressFormat.JPEG, 95, o) + " " + o.size()) }
        catch (e: Throwable) { println("SCRATCH ex=$e"); e.printStackTrace(System.out) }
    }
}

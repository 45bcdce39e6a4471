/*
 * openItem decides where a tapped item goes: a series opens the episode grid, and anything else
 * opens PlayerActivity with the item as JSON. PlayerActivity plays the item's URL in a VideoView.
 * It seeks to the percentage stored by Resume and saves a new percentage on every pause, except
 * for live channels.
 */
package com.quarinor.player

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** Série: abre os episódios na grade; o resto toca no player. */
fun openItem(ctx: Context, item: Item, items: List<Item>, title: String) {
    if (item.kind == "series") {
        // The rail has no items, so CategoryActivity loads episodes through the "series" extra,
        // using the show's title as the heading.
        Session.gridRail = Rail(item.title, item.id)
        ctx.startActivity(Intent(ctx, CategoryActivity::class.java)
            .putExtra("section", "series").putExtra("series", item.toJson().toString()))
    } else ctx.startActivity(Intent(ctx, PlayerActivity::class.java).putExtra("item", item.toJson().toString()))
}

/** Toca item.url no VideoView, retomando do progresso salvo. */
class PlayerActivity : AppCompatActivity() {
    private lateinit var item: Item
    private lateinit var video: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, the screen finishes and returns before any view is built.
        item = Item.fromJson(JSONObject(intent.getStringExtra("item") ?: run { finish(); return }))
        video = VideoView(this)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        })
        // Resume.items only keeps entries whose progress is above 0, so a missing or zero entry
        // means playback starts from the start.
        val saved = Resume.items(this).firstOrNull { it.sameAs(item) }?.progress ?: 0
        video.setOnPreparedListener {
            // The duration is widened to Long so the product cannot overflow Int. For example,
            // 3,600,000 ms at 25 % seeks to 900,000 ms.
            if (saved > 0 && item.kind != "live") video.seekTo((video.duration.toLong() * saved / 100).toInt())
            video.start()
        }
        video.setVideoURI(Uri.parse(item.url))
    }

    override fun onPause() {
        super.onPause()
        val d = video.duration
        // Progress is stored as a whole percentage. For example, 1,200,000 of 3,600,000 ms saves
        // 33. An unknown duration of 0 or less, or a live item, saves nothing.
        if (item.kind != "live" && d > 0) Resume.save(this, item, (video.currentPosition * 100L / d).toInt())
    }
}

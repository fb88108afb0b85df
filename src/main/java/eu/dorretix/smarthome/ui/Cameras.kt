/*
 * Draws camera tiles that poll a still snapshot, and a full-screen live player for the camera
 * whose index CameraLive holds. Each tile runs its own polling loop tied to the camera id. The
 * live view looks CameraLive.index up in the camera list it is given, and both the back key and
 * its close button end it through CameraLive.close(). Playback uses a platform VideoView hosted in
 * Compose, built once per stream URL and stopped when it leaves the screen.
 */
package eu.dorretix.smarthome.ui

import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Camera

import java.io.IOException

import kotlinx.coroutines.delay

/** Camera tile: the name and, when the camera has one, its snapshot refreshed every 5 s. */
@Composable
fun CameraTile(cam: Camera, vm: AppViewModel, onClick: () -> Unit) {
    // Keyed by cam.id, so a tile reused for another camera starts blank instead of showing the
    // previous camera's picture.
    var image by remember(cam.id) { mutableStateOf<ImageBitmap?>(null) }
    if (cam.hasSnapshot) {
        // The loop lives as long as the tile stays composed with this id; leaving the screen or
        // changing id cancels it at the next delay or fetch.
        LaunchedEffect(cam.id) {
            while (true) {
                // A failed fetch keeps the last image on screen.
                try { vm.cameraSnapshot(cam.id)?.let { image = it } } catch (_: IOException) {}
                // The wait comes after each fetch, so the first snapshot is requested at once and
                // later ones about 5 s after the previous one ends.
                delay(5_000)
            }
        }
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ImColors.tile)
            .clickable(onClick = onClick),
    ) {
        // A fixed 16:9 black frame keeps the tile height stable before the first snapshot arrives
        // and for cameras without snapshots.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black), contentAlignment = Alignment.Center) {
            image?.let { Image(it, cam.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Text(
            cam.name, color = ImColors.text, fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        )
    }
}

/** Full-screen live view of the camera chosen through [CameraLive]; nothing while none is open. */
@Composable
fun CameraLiveView(cameras: List<Camera>) {
    // Returns without drawing when no camera is open or when the stored index is past the end of
    // the current list.
    val cam = CameraLive.index?.let { cameras.getOrNull(it) } ?: return
    // The largest stream suits full screen; cameras without a stream list have only main.
    val url = cam.bySize.lastOrNull()?.url ?: cam.main
    // The back key closes the live view first, instead of acting on the page underneath.
    BackHandler { CameraLive.close() }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
    ) {
        // A new URL discards the old VideoView, whose onRelease stops its playback, and builds a
        // new one on the new stream.
        key(url) {
            AndroidView(
                factory = { c -> VideoView(c).apply { setVideoURI(Uri.parse(url)); start() } },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.stopPlayback() },
            )
        }
        // Declared after the video, so this bar is drawn on top of it at the top edge.
        Row(
            Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(cam.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Row(
                Modifier.clip(RoundedCornerShape(12.dp)).clickable { CameraLive.close() }.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ImIcon("close", Color.White, 20.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.close), color = Color.White, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

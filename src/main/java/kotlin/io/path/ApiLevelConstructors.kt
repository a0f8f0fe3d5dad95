/*
 * Each function constructs and returns a new instance from its arguments, with no shared state
 * between calls, and @JvmStatic lets Java callers invoke them as static methods.
 */
package kotlin.io.path

import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.metrics.TrackChangeEvent
import java.nio.file.FileSystemException

// Static helpers that wrap constructors of API-level-dependent classes.
object ApiLevelConstructors {
    // Intentionally empty.
    @JvmStatic
    fun noOp() {

    }

    // Intentionally empty.
    @JvmStatic
    fun noOpFirst() {

    }

    // Intentionally empty.
    @JvmStatic
    fun noOpSecond() {

    }

    /**
     * The string becomes the exception's file, with no other file or reason set.
     */
    @JvmStatic
    fun createFileSystemException(file: String): FileSystemException {
        return FileSystemException(file)
    }

    @JvmStatic
    fun createAudioTrackBuilder(): AudioTrack.Builder {
        return AudioTrack.Builder()
    }

    /**
     * The type is passed to the builder unchecked.
     */
    @JvmStatic
    fun createTrackChangeEventBuilder(type: Int): TrackChangeEvent.Builder {
        return TrackChangeEvent.Builder(type)
    }

    /**
     * Arguments pass in order width, height, frame rate, unvalidated here.
     */
    @JvmStatic
    fun createPerformancePoint(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
        return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    }
}

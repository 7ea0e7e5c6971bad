package com.melvinor.watchpost.core

/**
 * What a fingerprint finds a camera to offer, and whether it lacks ONVIF or RTSP.
 */
data class FingerprintHas(
  /** What this camera will give us to watch. */
  val offers: Offers,
  /** No ONVIF service was found. */
  val lacksOnvif: Boolean,
  /** No RTSP stream was found. */
  val lacksRtsp: Boolean,
) {
  /**
   * Each fingerprint names one offer. Nothing, rather than null, marks a camera with nothing to
   * watch.
   */
  enum class Offers {
    /** An MJPEG stream. */
    Mjpeg,

    /** Only a snapshot. */
    Snapshot,

    /** A Dahua stream. */
    Dahua,

    /** An RTSP stream. */
    Rtsp,

    /** Nothing to watch. */
    Nothing,
  }
}

package cn.lanrabex.social.video.beautify.template;

/**
 * A title clip: text shown over the video, held by a TittleAsset.
 */
public class Tittle extends MediaClip {
}

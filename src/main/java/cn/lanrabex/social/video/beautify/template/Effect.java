/*
 * Empty base type for the effects that clips hold, such as audio playback and GPU filtering.
 */
package cn.lanrabex.social.video.beautify.template;

public abstract class Effect {
}

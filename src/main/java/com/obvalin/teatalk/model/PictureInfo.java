package com.obvalin.teatalk.model;

/** A picture of the message history list. */
public class PictureInfo {
}

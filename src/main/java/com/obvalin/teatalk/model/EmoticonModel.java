package com.obvalin.teatalk.model;

/** A recently used emoticon. */
public class EmoticonModel {
}

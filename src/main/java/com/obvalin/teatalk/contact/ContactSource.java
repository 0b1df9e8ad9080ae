/*
 * Plain data holder for a level, kind, title and content text.
 */
package com.obvalin.teatalk.contact;

public class ContactSource {
	public int level;
	public String content;
	public String title;
	public int kind;
}

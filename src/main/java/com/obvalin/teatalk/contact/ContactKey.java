/*
 * Holds a readable and writable name alongside two long values that start at zero.
 */
package com.obvalin.teatalk.contact;

public class ContactKey {
	  private String name;
	  private long keyValue = 0;
	  private long revision = 0;
	  
	  
	  public String getName() {
		  return this.name;
	  }
	  
	  public void setName(String name) {
		  this.name = name;
	  }
}

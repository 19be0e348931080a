/*
 * Value key combining an image name, a frame count and an enabled flag; equals and hashCode both
 * use all three, with a null name matching only null, so equal keys hash alike.
 */
package com.torrazo.controls;

public class ImageKey{
	public String name;
	
	public int frameCount = -1;
	public boolean enabled = true;


	public ImageKey(String name, int frameCount, boolean isImageEnabled) {
		this.name = name;
		this.frameCount = frameCount;
		this.enabled = isImageEnabled;
	}
	

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		
		if(o == null || !(o instanceof ImageKey))
			return equals ;
		
		ImageKey other = (ImageKey) o;
		
		if(this == other)
			return true;
		
		
		equals = this.frameCount == other.frameCount && this.enabled == other.enabled && 
				(this.name == null ? other.name == null : this.name.equals(other.name));
		
		return equals;
	}
	
	
	@Override
	public int hashCode() {
		int hash;
		
		// A null name contributes 0 before the fixed offset, and the flag and frame count are
		// folded in with multiplier 37.
		hash = name != null ? name.hashCode() : 0;
		hash += 851;
		hash = 37 * (hash) + (enabled ? 1: 0);
		hash = 37 * (hash) + frameCount;
		
		return hash;
	}
}

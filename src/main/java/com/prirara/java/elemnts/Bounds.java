package com.prirara.java.elemnts;

import android.graphics.Rect;

public class Bounds {
	public int x,y,width,height;
	
	public Bounds(){
		this(0,0,0,0);
	} 
	/** 
	 * Number of units that the rectangle is moved to the right. 
	 */
	public void setX(int _x) {this.x=_x;}
	/** 
	 * Number of units that the rectangle is moved down.
	 */
	public void setY(int _y) {this.y=_y;}
	/** 
	 * The width of the rectangle.
	 */
	public void setWidth(int _width) {this.width=_width;}
	/** 
	 * The height of the rectangle. 
	 */
	public void setHeight(int _height) {this.height=_height;}

	public int getX(){return this.x;}
	public int getY(){return this.y;}
	public int getWidth(){return this.width;}
	public int getHeight(){return this.height;}	
	public Bounds(int _x,int _y, int _width, int _height){
		super();
		this.x=_x;
		this.y=_y;
		this.width=_width;
		this.height=_height;
	}
	/**
	 * Converts Android's left/top/right/bottom edges into an origin plus a size.
	 */
	public Bounds(Rect s_rect){
		this.x=s_rect.left;
		this.y=s_rect.top;
		this.width=s_rect.width();
		this.height=s_rect.height();
	}
	/**
	 * Inverse of the Rect constructor; right and bottom are x+width and y+height.
	 */
	public Rect toRect(){
		Rect ret=new Rect();
		ret.left=this.x;
		ret.top=this.y;
		ret.right=this.x + this.width;
		ret.bottom=this.y + this.height;
		return ret;
	}
	/** 
	 * Right boundary of the rectangle (x+width).
	 */
	public int getRight(){return this.x + this.width;}
	/**
	 * Moves the origin by the given amounts; the size is unchanged.
	 */
	public void offset(int x, int y){
		this.x+=x;
		this.y+=y;
	}
}

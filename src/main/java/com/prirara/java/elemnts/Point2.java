/*
 * Mutable integer point, at the origin by default, that can test whether it is the origin and
 * whether its coordinates equal another point's.
 */
package com.prirara.java.elemnts;

public class Point2 {
	int x;
	int y;
	
	public void setX(int _x){this.x = _x;}
	public void setY(int _y){this.y = _y;}
	
	public int getX(){return this.x;}
	public int getY(){return this.y;}

	public Point2() {
		super();
		this.x = 0;
		this.y = 0;
	}
	public boolean isZero(){
		return (this.getX()==0 && this.getY()==0);
	}

	public Point2( int _x, int _y) {
		super();
		this.x = _x;
		this.y = _y;
	}
	public boolean isSameAs( Point2 p2 ){
		return (this.getX()== p2.getX() && this.getY()== p2.getY());
	}
}

/*
 * Integer java.awt.Point that also keeps the unrounded coordinates in a two-element TVector, so
 * dX, dY and getVector return exact values while x and y hold the rounded ones. Each constructor
 * except the no-argument one, and each operatorAssign overload, updates both representations
 * together.
 */
package ZendaLix.vizu;

import ZendaLix.System.TSystem;
import ZendaLix.TComplex;

import DorsaVan.TVector;

import java.awt.Point;

public class TPoint extends Point {
	private static final long serialVersionUID = -6696579766588124232L;

	public TPoint() {
		super();
	}

	public TPoint(Point p) {
		super(p);
		v.setValue(x, y);
	}

	public TPoint(int x, int y) {
		super(x, y);
		v.setValue(x, y);
	}

	/**
	 * Goes through the double constructor, so v keeps the exact vector components.
	 */
	public TPoint(TVector v) {
		this(v.get(0).doubleValue(), v.get(1).doubleValue());
	}

	public TPoint(double X, double Y) {
		super((int) Math.round(X), (int) Math.round(Y));
		v.setValue(X, Y);
	}

	/**
	 * Rounds before delegating, so unlike operatorAssign(TComplex) the stored vector holds the
	 * rounded parts; a real part of 2.6 is stored as 3.
	 */
	public TPoint(TComplex c) {
		this((int) Math.round(c.real), (int) Math.round(c.imag));
	}

	private TVector v = new TVector(2);

	public TVector getVector() {
		return new TVector(v);
	}

	public double dX() {
		return (v.get(0).doubleValue());
	}

	public double dY() {
		return (v.get(1).doubleValue());
	}

	public TPoint operatorAssign(TPoint p) {
		this.x = p.x;
		this.y = p.y;
		this.v.setValue(p.v);
		return (this);
	}

	public TPoint operatorAssign(TVector t) {
		this.x = (int) Math.round(t.get(0).doubleValue());
		this.y = (int) Math.round(t.get(1).doubleValue());
		this.v.setValue(t);
		return (this);
	}

	public TPoint operatorAssign(TComplex c) {
		this.x = (int) Math.round(c.real);
		this.y = (int) Math.round(c.imag);
		this.v.setValue(c.real, c.imag);
		return (this);
	}

	@Override
	public String toString() {
		// Prints only the rounded integer coordinates, not the exact values in v.
		String Str = TSystem.className(this) + "[";
		Str += String.format("%d, %d", x, y);
		return (Str + "]");
	}
}

package Velvalor;

import ZendaLix.TAnyType;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import DorsaVan.TVector;
import DorsaVan.DorsaVan_2;

/**
 * An antenna vector is always 3 dimensional (x, y, z)
 * <pre>
 * Pointing is in the spheric coordinates
 * z is antenna onpointing direction
 * y is north 
 * and x is west (not east! if East is wanted, use -x).
 * 
 * The antenna horizontal plane is defined as the space defined by {North, East} vectors.
 * The vertical plane is defined as the space defined by {Up, South} vectors.
 * The zero, or the 'at rest' position is the 'pointing direction', i.e. antenna surface is horizontal. 
 * This is denoted as 0 elevation, 0 azimuth pointing direction.
 * The antenna normal position is normal to the vertical plane {Up, South}.
 * The rotation of the (horizontal or dish) antenna goes from North to East (x to y)
 * The antenna vertical plane is parallel to the {Up, South} plane.
 * 
 *                        z
 *                        |
 *                        |
 *                        |
 *                        +--- y (North)
 *	         x (West)
 * <b>Pointing direction vector</b>
 * Azimuth 0 direction 
 *                        z  Up
 *                        |
 *                        |
 *                        |
 *        Azimuth 90 ---- +--- y  North
 * 
 * Elevation 0 direction
 *                        +--- y  North/South
 *                        |
 *                        |
 *                        |
 *        Azimuth 90 ---- +--- z  Up/Down
 *                        
 *   Dish diameter is a scalar in distance units                 
 *                    
 * Horizontal antenna        Dish diameter= d
 *      x x x x x x x        x x x x x x x
 *        x                    x
 *        x                    x
 * </pre>
 *
 */
public class TAntenna extends TVector {
	private static final long serialVersionUID = 1890504810176206496L;
	private TUnit diameter;
	private String name = "?";

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	private TVector pointDir = new TVector (0.0, 0.0, 0.0);
	private double gain;
	private boolean tx;
	
	public double getGain() {
		return gain;
	}

	public boolean isTx() {
		return tx;
	}

	/**
	 * Copy constructor
	 * @param other
	 */
	public TAntenna (TAntenna other) {
		super(other);
		this.diameter = new TUnit(other.diameter);
		this.pointDir = new TVector (other.pointDir);
		this.setName(other.getName());
		this.tx = other.tx;
		this.gain = other.gain;
	}

	/**
	 * @param dishDiameter dish diameter may be int (converted to double)
	 * @param pointDirVectorZenithAzimuth the pointing direction in Zenith-Azimuth (DEG or RAD vector).<br>
	 * Elevation-Azimuth is not supported
	 * @param transmit true for transmitter 
	 * @param position position vector
	 */
	public TAntenna (TUnit dishDiameter, TUnit pointDirVectorZenithAzimuth, boolean transmit, TVector position) {
		super(position);
		if (dishDiameter == null || dishDiameter.getUnit() != TUnit.Unit.M || 
				((dishDiameter.getType() != TAnyType.DataType.DOUBLE) && (dishDiameter.getType() != TAnyType.DataType.INT)) ) {
			VBException.stopHere("\n\tInvalid aDiameter = " + dishDiameter, true);
		}
		if ((pointDirVectorZenithAzimuth == null) || ((pointDirVectorZenithAzimuth.getUnit() != TUnit.Unit.DEG) && (pointDirVectorZenithAzimuth.getUnit() != TUnit.Unit.RAD))||
				pointDirVectorZenithAzimuth.getType() != TAnyType.DataType.VECTOR) {
			VBException.stopHere("\n\tInvalid pointDirVectorZenithAzimuth = " + pointDirVectorZenithAzimuth, true);
		}
		if (dishDiameter.getType() == TAnyType.DataType.DOUBLE) 
			this.diameter = new TUnit ("Dish diameter", dishDiameter.getValueDouble(), dishDiameter.getUnit());
		else 
			this.diameter = new TUnit ("Dish diameter", (double) dishDiameter.getValueInt(), dishDiameter.getUnit());	
		// init the pointing direction

		double densityOfDegreesToRadians = Math.PI/180.0;

		if (pointDirVectorZenithAzimuth.getUnit() == TUnit.Unit.DEG) {
			pointDir.set(0, Math.sin(pointDirVectorZenithAzimuth.getValueVector().get(0) * densityOfDegreesToRadians)); 
			pointDir.set(1, pointDir.get(0) * Math.sin(-pointDirVectorZenithAzimuth.getValueVector().get(1) * densityOfDegreesToRadians));
			pointDir.set(0, pointDir.get(0) * Math.cos(pointDirVectorZenithAzimuth.getValueVector().get(1) * densityOfDegreesToRadians));
		}
		else {
			pointDir.set(0, Math.sin(pointDirVectorZenithAzimuth.getValueVector().get(0))); 
			pointDir.set(1, pointDir.get(0) * Math.sin(-pointDirVectorZenithAzimuth.getValueVector().get(1)));
			pointDir.set(0, pointDir.get(0) * Math.cos(pointDirVectorZenithAzimuth.getValueVector().get(1)));
		}
		pointDir.set(2, Math.sqrt(1 - pointDir.get(0) * pointDir.get(0) - pointDir.get(1) * pointDir.get(1)));// z-component: the name of the game is to have unit vector in the pointing direction
		this.tx = transmit;
		this.gain = (Math.PI/4.0) * diameter.getValueDouble();
	}

	/**
	 * 
	 * @param x position vector (may be with respect to the antenna location or not... it does not matter)
	 * @param frequency
	 * @return normalized pattern (no phase)
	 */
	public double getNormalizedPattern (TVector x, TUnit frequency) {
		double angleFromPointingDirRad = 1;
		angleFromPointingDirRad = Math.sin(TVector.angle(pointDir, x));
		double x1 = 0.5 * frequency.getValueDouble() * diameter.getValueDouble() * angleFromPointingDirRad;
		return DorsaVan.DorsaVan_2.sinc(x1);
	}

	public double getPattern (TVector x, TUnit frequency) {
		return getGain() * getNormalizedPattern(x, frequency);
	}

	@Override
	public String toString () {
		String s = "Ant. '" + getName() + "': " + super.toString() + "; tx=" + isTx() + ", D=" + diameter.toStringShortValue() + ", pointing at {E, A}=";
		double[] EA = pointDir.toElevationAzimuthDEG(null);
		s += "{" + EA[0] + ", " + EA[1] + "} deg";
		return s;
	}

	public TUnit getDishDiameter() {
		return diameter;
	}
}

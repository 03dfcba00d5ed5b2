/*
 * A TInterval that also carries an integration length, noise level and noise detector, printing
 * the first two after its short value.
 */
package ZendaLix;

// to handle binned data and meta data 

public class TIntegrationBin extends TInterval {
  public long integrationLength = 0; /* (integration duration) */
  public double noiseLevel = 0.;
  public TNoiseDetector noiseDetector = null;
 
  public TIntegrationBin(TUnit unit, double increment) {
    super(unit, increment);
  }
  public TIntegrationBin(TIntegrationBin x) {
  	this(x, x.getIncrement());
		this.setValue(x);
	}
	
	/**
	 * Copies the interval part and both numbers; noiseDetector is left as it is.
	 */
	public TIntegrationBin setValue(TIntegrationBin x) {
		super.setValue(x);
		integrationLength = x.integrationLength;
		noiseLevel = x.noiseLevel;
		return this;
	}
	
	@Override
	public String toStringShortValue() {
		// Appends e.g. ", iL=10, N=0.500000".
		return super.toStringShortValue() + ", iL=" + integrationLength + ", N="+ String.format("%3g", noiseLevel);
	}
}

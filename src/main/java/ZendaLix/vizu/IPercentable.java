/*
 * Lets a progress bar query its done amount and prefix text.
 */
package ZendaLix.vizu;

public interface IPercentable {
	public double getPercentDone(TProgressBar progressBar);
	public String getPrefixText(TProgressBar progressBar);
}

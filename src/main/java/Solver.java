/*
 * Fits a blend model to pairs of colors picked on a ColorMatchPanel, where each second color is
 * taken as the first one blended with an unknown overlay color at an unknown alpha. When the panel
 * reports a change, the handler scales every channel to 0..1 and fits a separate line per channel
 * for the raw graph. It then fits one shared slope to the mean-centered, pooled channels and
 * derives per-channel intercepts from it. The shared fit is drawn on the combined and corrected
 * graphs and turned into the overlay color and alpha shown in the two labels.
 */
import java.awt.Color;
import java.util.List;

import javax.swing.JLabel;

public class Solver
{
	/**
	 * Series index 0, 1 and 2 on the raw and combined graphs are red, green and blue; the
	 * corrected graph uses only index 0.
	 */
	private SimpleGraph raw;
	private SimpleGraph combined;
	private SimpleGraph corrected;
	private JLabel colorLabel;
	private JLabel alphaLabel;

	private static final double COLOR_MAX = 255.0;

	public Solver(ColorMatchPanel panel, SimpleGraph raw, SimpleGraph combined, SimpleGraph corrected, JLabel colorLabel, JLabel alphaLabel)
	{
		panel.addListener(new UpdateHandler());

		this.raw = raw;
		this.combined = combined;
		this.corrected = corrected;
		this.colorLabel = colorLabel;
		this.alphaLabel = alphaLabel;

		// Initialize colors for r, g, b
		raw.setColor(0, Color.RED);
		raw.setColor(1, Color.GREEN);
		raw.setColor(2, Color.BLUE);

		raw.setVariable(0, 'R');
		raw.setVariable(1, 'G');
		raw.setVariable(2, 'B');

		combined.setColor(0, Color.RED);
		combined.setColor(1, Color.GREEN);
		combined.setColor(2, Color.BLUE);
	}

	/**
	 * An empty array gives 0.0 / 0, which is NaN, and that NaN spreads through every fit that uses
	 * this mean.
	 */
	private double average(double[] data)
	{
		double sum = 0.0;

		for (double v : data)
			sum += v;

		return sum / data.length;
	}

	private double[] add_offset(double[] data, double offset)
	{
		double[] result = new double[data.length];

		for (int i = 0; i < data.length; i++)
			result[i] = data[i] + offset;

		return result;
	}

	private double[] concat(double[] ... datas)
	{
		int length = 0;

		for (double[] d : datas)
			length += d.length;

		double[] result = new double[length];
		int index = 0;

		for (double[] d : datas) {
			System.arraycopy(d, 0, result, index, d.length);
			index += d.length;
		}

		return result;
	}

	/**
	 * Least-squares slope of ys on xs. If all xs are equal, ss_xx is 0; with ss_xy also 0 the
	 * result is NaN.
	 */
	private double linreg_slope(double[] xs, double[] ys)
	{
		double ss_xy = 0.0;
		double ss_xx = 0.0;


		// Compute means
		double xbar = average(xs);
		double ybar = average(ys);

		for (int i = 0; i < xs.length; i++) {
		    double x_diff = xs[i] - xbar;
		    double y_diff = ys[i] - ybar;

		    ss_xx += x_diff * x_diff;
		    ss_xy += x_diff * y_diff;
		}

		return ss_xy / ss_xx;
	}

	/**
	 * The fitted line passes through the point of means, so the intercept is ybar minus slope
	 * times xbar.
	 */
	private double linreg_intercept(double[] xs, double[] ys, double slope)
	{
		double xbar = average(xs);
		double ybar = average(ys);

		return ybar - slope * xbar;
	}

	private class UpdateHandler implements ColorMatchChangeListener
	{
		@Override
		public void colorMatchChanged(List<ColorMatchPanel.ColorPair> colorPairs)
		{
			// Prepare data series x and y to pass to graphs
			int count = colorPairs.size();
			double[] r1 = new double[count];
			double[] r2 = new double[count];
			double[] g1 = new double[count];
			double[] g2 = new double[count];
			double[] b1 = new double[count];
			double[] b2 = new double[count];

			for (int i = 0; i < count; i++) {
				ColorMatchPanel.ColorPair pair = colorPairs.get(i);

				r1[i] = pair.a.getRed() / COLOR_MAX;
				r2[i] = pair.b.getRed() / COLOR_MAX;
				g1[i] = pair.a.getGreen() / COLOR_MAX;
				g2[i] = pair.b.getGreen() / COLOR_MAX;
				b1[i] = pair.a.getBlue() / COLOR_MAX;
				b2[i] = pair.b.getBlue() / COLOR_MAX;
			}

			// Update all graphs
			combined.setDataSeries(0, r1, r2);
			combined.setDataSeries(1, g1, g2);
			combined.setDataSeries(2, b1, b2);
			raw.setDataSeries(0, r1, r2);
			raw.setDataSeries(1, g1, g2);
			raw.setDataSeries(2, b1, b2);

			// Determine a separate slope and intercept for each channel
			// from input 1 to input 2
			double r_slope = linreg_slope(r1, r2);
			double g_slope = linreg_slope(g1, g2);
			double b_slope = linreg_slope(b1, b2);
			double r_intercept = linreg_intercept(r1, r2, r_slope);
			double g_intercept = linreg_intercept(g1, g2, g_slope);
			double b_intercept = linreg_intercept(b1, b2, b_slope);

			// Update raw graph fit line
			raw.setFitLine(0, r_slope, r_intercept);
			raw.setFitLine(1, g_slope, g_intercept);
			raw.setFitLine(2, b_slope, b_intercept);

			// Center each channel on its own mean and pool all channels
			// into a single series
			double r1_average = average(r1);
			double r2_average = average(r2);
			double g1_average = average(g1);
			double g2_average = average(g2);
			double b1_average = average(b1);
			double b2_average = average(b2);
			// Subtracting each channel's own means removes its intercept, so the three channels
			// can share a single slope fit.
			double[] centered1 = concat(add_offset(r1, -r1_average),
						    add_offset(g1, -g1_average),
						    add_offset(b1, -b1_average));
			double[] centered2 = concat(add_offset(r2, -r2_average),
						    add_offset(g2, -g2_average),
						    add_offset(b2, -b2_average));

			// Show the pooled data points on the corrected graph, shifted
			// to be centered on 0.5
			corrected.setDataSeries(0, add_offset(centered1, 0.5), add_offset(centered2, 0.5));

			// Determine a common slope from the pooled, centered data
			// Apply slope to original data, not corrected data
			double correct_slope = linreg_slope(centered1, centered2);
			double r_corrected_intercept = linreg_intercept(r1, r2, correct_slope);
			double g_corrected_intercept = linreg_intercept(g1, g2, correct_slope);
			double b_corrected_intercept = linreg_intercept(b1, b2, correct_slope);

			// NaN appears with no pairs, or when every first-input value in a channel (or pooled)
			// is the same. The fit lines are cleared and the labels are updated before returning,
			// so no stale fit is left on screen.
			if (Double.isNaN(correct_slope) ||
			    Double.isNaN(r_corrected_intercept) ||
			    Double.isNaN(g_corrected_intercept) ||
			    Double.isNaN(b_corrected_intercept)) {
				combined.clearFitLine(0);
				combined.clearFitLine(1);
				combined.clearFitLine(2);
				corrected.clearFitLine(0);

				colorLabel.setText("Color: (not enough data)");
				alphaLabel.setText("Alpha: (not enough data)");

				return;
			}

			combined.setFitLine(0, correct_slope, r_corrected_intercept);
			combined.setFitLine(1, correct_slope, g_corrected_intercept);
			combined.setFitLine(2, correct_slope, b_corrected_intercept);
			// The line runs through (0.5, 0.5), which is where the shifted corrected points are
			// centered.
			corrected.setFitLine(0, correct_slope, 0.5 - correct_slope * 0.5);

			// The model is out = slope * in + intercept, with alpha = 1 - slope and color =
			// intercept / alpha. For example, slope 0.6 and red intercept 0.2 give alpha round(0.4
			// * 255) = 102, red round(0.5 * 255) = 128, and 40.0%.
			long alpha = Math.round((1.0 - correct_slope) * COLOR_MAX);
			long r = Math.round(r_corrected_intercept / (1.0 - correct_slope) * COLOR_MAX);
			long g = Math.round(g_corrected_intercept / (1.0 - correct_slope) * COLOR_MAX);
			long b = Math.round(b_corrected_intercept / (1.0 - correct_slope) * COLOR_MAX);
			colorLabel.setText(String.format("Color: %d, %d, %d", r, g, b));

			alphaLabel.setText(String.format("Alpha: %d (%.1f%%)", alpha, (1.0 - correct_slope) * 100.0));
		}
	}
}

/*
 * Fits per-layer corrections in log space for a sensor patch: ln y = a·ln(transform(x)) + b, so a
 * corrected value is transform(x)^a · e^b, as the overriding apply computes. Pairs are collected
 * by walking the shared history from the end back to the first record and bucketed by start date
 * through patch.indexAt. They also top up higher layers holding two or three points.
 */
package it.ct.glicemia_base.android;

import it.ct.common.java.Asserts;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.glicemia_base.java.Misurazione;

@Deprecated
public class LogLinearFit extends TrendFitter {
    /**
     * A layer needs 2 points to be fitted and is topped up from lower buckets only while it holds
     * 2 or 3, so up to 4.
     */
    public static double lowerBound(int layer){
        return 2.;
    }

    public static double upperBound(int layer){
        return 4.;
    }

    @Override
    public double apply(double a, double b, double x) {
        x = transform(x);
        return Math.exp(Math.log(x) * a + b);
    }

    @Override
    public LibrePatch adjust(LibrePatch patch){
        double[] cntpts=new double[20];
        double[] sumxy=new double[20];
        double[] sumx=new double[20];
        double[] sumy=new double[20];
        double[] sumxx=new double[20];


        try {

            fillBuckets(patch);

            TableRecord pos= history.cursorAtEnd();

            while(!history.isFirst(pos)){
                MeasurementSpan span=history.previous(pos);

                final double start=span.getEnd().valoreIn(Misurazione.UnitaDiMisura.MG_DL);
                final double end=span.getStart().valoreIn(Misurazione.UnitaDiMisura.MG_DL);
                final int bucket=patch.indexAt(span.getStart().getDate());
                // Both values are logged before summing; Math.log gives -Infinity for zero and NaN
                // for negative input, and either carries into the sums.
                final double scaledStart = Math.log(transform(start));
                final double scaledEnd= Math.log(end);

                // 1. add to bucket total
                cntpts[bucket]++;
                sumxy[bucket]+=scaledStart*scaledEnd;
                sumx[bucket]+=scaledStart;
                sumy[bucket]+=scaledEnd;
                sumxx[bucket]+=scaledStart*scaledStart;

                // 2. add to higher buckets already started but not full
                for(int layer=bucket+1; layer< 20; layer++){
                    // A layer at 2 or 3 points takes this reading: e.g. one at 2 needs two such
                    // readings to reach 4, then stops.
                    if(cntpts[layer]<lowerBound(layer) || cntpts[layer]>=upperBound(layer)) continue;
                    cntpts[layer]++;
                    sumxy[layer]+=scaledStart*scaledEnd;
                    sumx[layer]+=scaledStart;
                    sumy[layer]+=scaledEnd;
                    sumxx[layer]+=scaledStart*scaledStart;
                    minReadings[layer]=lowerOf(minReadings[layer], minReadings[bucket]);
                    maxReadings[layer]=higherOf(maxReadings[layer], maxReadings[bucket]);
                }
            }
            double[] corrections=new double[20];
            double[] descents=new double[20];
            // Layers inherit the previous correction, beginning from a = 1, b = 0, the identity in
            // log space, so a skipped layer reuses the last accepted fit.
            for(int layer = 0; layer< 20; layer++){
                if(layer==0){
                    corrections[layer]=1.;
                    descents[layer]=0.;
                }
                else{
                    corrections[layer]=corrections[layer-1];
                    descents[layer]=descents[layer-1];
                }
                if(cntpts[layer]<lowerBound(layer)) continue;
                // Same least-squares formulas as the linear fits, applied to the logged sums; den
                // is zero when all logged x coincide.
                double den=cntpts[layer]*sumxx[layer]-sumx[layer]*sumx[layer];
                if(den == 0.) continue;
                double a=(cntpts[layer]*sumxy[layer]-sumx[layer]*sumy[layer])/den;
                double b=(sumy[layer]*sumxx[layer]-sumx[layer]*sumxy[layer])/den;
                // discard insane corrections
                if(Math.abs(a) < .2) continue;
                // Fits with |a| under 0.2, or mapping the layer's min reading below 20 or max
                // above 600 mg/dL, are dropped.
                if(minReadings[layer]!=null &&  apply(a, b, minReadings[layer].valoreIn(Misurazione.UnitaDiMisura.MG_DL)) < 20.) continue;
                if(maxReadings[layer]!=null &&  apply(a, b, maxReadings[layer].valoreIn(Misurazione.UnitaDiMisura.MG_DL)) > 600.) continue;

                corrections[layer] = a;
                descents[layer] = b;
            }


            patch = new LibrePatch(patch.getSerialId(), patch.getStartTime(), corrections, descents);
        } catch (TableTException e) {
            // On a table error the original patch is returned.
            if(Asserts.isEnabled()) {
                Asserts.failWithMessage(false, e.getLocalizedMessage());
            }
        }


        return patch;
    }
}

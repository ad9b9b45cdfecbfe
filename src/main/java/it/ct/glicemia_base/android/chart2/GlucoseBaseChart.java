package it.ct.glicemia_base.android.chart2;

import android.content.Context;
import android.util.AttributeSet;

import it.ct.common.android.chart2.ChartT;
import it.ct.common.java.DateT;
import it.ct.common.java.TableTException;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.java.Calorie.Nutriente;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Misurazione.TipoMisurazione;
import it.ct.glicemia_base.java.Misurazione.UnitaDiMisura;
import it.ct.glicemia_base.java.MisurazioneScorta;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

import unnamed.Cursor;
import unnamed.NutrientTable;
import unnamed.Settings;
import unnamed.Keys;
import unnamed.StringFormatUtil;
import unnamed.TraceHelper;

/**
 * Grafico di base per la visualizzazione delle rilevazioni di glicemia.
 *
 */
public class GlucoseBaseChart extends ChartT {

    // Formattatore predefinito per prelevare le informazioni da mostrare
    public final static Keys DEFAULT_FORMATTER = Misurazione.b;

    public StringBuilder infoBuilder;

    public Misurazione.UnitaDiMisura currentUnit;

    @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
    public GlucoseBaseChart(Context context) {
        super(context);
        currentUnit = GlicemiaBase.m();
    }

    @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
    public GlucoseBaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentUnit = GlicemiaBase.m();
    }

    @SuppressWarnings("unused")
    public GlucoseBaseChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        currentUnit = GlicemiaBase.m();
    }

    @Override
    public void a() {
        updateChartBounds();
        notifyRangeChanged();
        super.a();
    }

    /**
     * Fornisce l'altezza in mg/dL del livello di zoom visualizzato nel riquadro del grafico.
     */
    public double getVisibleLayerHeightMgDl() {
        // Ottiene l'altezza e larghezza in pixels dello schermo
        final double width = getWidth() - (getPaddingLeft() + getPaddingRight());
        final double height = getHeight() - (getPaddingTop() + getPaddingBottom());

        // Calcola l'altezza in mg/dL (zoom originale 400 mg/dL)
        return (400.0 * getVisibleLayerWidthDays()) * height / width;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateChartBounds();
    }

    public final void updateChartBounds() {
        // Ottiene l'unità di misura impostata e le dimensioni del grafico
        UnitaDiMisura rangeCurrentUnit = GlicemiaBase.m();

        // Imposta i limiti nell'unità di misura desiderata
        setChartYmin(0.0 / rangeCurrentUnit.h);
        setChartYmax(800.0 / rangeCurrentUnit.h);

        // Calcola l'altezza del range in mg/dL e la riporta nell'unità di misura corrente
        double newHeightMgdl = getVisibleChartYmin() * currentUnit.h;
        setVisibleChartYmin(newHeightMgdl / rangeCurrentUnit.h);
        // Visible height comes from the panel's aspect ratio, so it is converted from mg/dL into
        // the current unit just like the lower bound.
        setVisibleChartYmax((newHeightMgdl + getVisibleLayerHeightMgDl() ) / rangeCurrentUnit.h);
        setVisibleChartXmax(getVisibleChartXmin() + getVisibleLayerWidthDays());

        // Se la nuova unità è differente, la comunica
        if (rangeCurrentUnit != currentUnit) {
            // The stored unit is updated only after the bounds above have used it as the "old"
            // unit; reordering would lose the conversion.
            currentUnit = rangeCurrentUnit;
            onUnitChanged(currentUnit);
        }
    }

    public void onUnitChanged(UnitaDiMisura newUnit) {
    }

    /**
     * Questo metodo viene richiamato quando i limiti del visore (spostamento e/o zoom) cambiano.
     */
    @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
    public void notifyRangeChanged() {
    }

    /**
     * Fornisce la larghezza in giorni del livello di zoom visualizzato nel riquadro del grafico.
     * <p> Questo metodo va sovrascritto nelle classi discendenti per ottenere il corretto livello di zoom.
     */
    public double getVisibleLayerWidthDays() {
        return 1.0;
    }

    /**
     * Notifica il riferimento all'ascissa attualmente selezionata dall'utente.
     */
    // Notifica l'ascissa selezionata se cambiata
    @Override
    public void setSelectedChartX(double requestedChartX) {

        // A running fling would keep moving the window and override the position computed below.
        if (!getScroller().isFinished()) {
            getScroller().forceFinished(true);
        }

        // Ricalcola anche i limiti della finestra video se l'asscissa selezionata non è contenuta entro di essi
        if (requestedChartX != getSelectedChartX()) {
            super.setSelectedChartX(requestedChartX);
            // Window width in days at the current zoom, e.g. 1 day at zoom 2 gives 0.5 days.
            double layerWidth = getVisibleLayerWidthDays() / getZoom();

            // Sposta la finestra a passi di una larghezza finché contiene l'ascissa
            double min = getVisibleChartXmin();
            while (requestedChartX < min) {
                min -= layerWidth;
            }
            // The two loops shift the window by whole widths so the selection falls in [min, min +
            // width); a zero width (infinite zoom) would never end the second loop.
            while (requestedChartX >= min + layerWidth) {
                min += layerWidth;
            }
            setVisibleChartXmin(min);
            setVisibleChartXmax(min + layerWidth);

            // Comunica che i limiti sono cambiati
            notifyRangeChanged();
        }
    }

    /**
     * Trova la misurazione nell'intorno di mezz'ora dell'ascissa selezionata.
     */
    public Misurazione findMisurazioneAtSelection(TipoMisurazione filter) {
        return findNearestMisurazione(ChartT.c(getSelectedChartX()), filter);
    }

    /**
     * Trova la misurazione nell'intorno temporale di mezz'ora della data e ora fornite.
     * @param centerX Data e ora specificate
     * @param filter Tipo di misurazione da individuare. Se nullo considera tutte le misurazioni
     * @return Misurazione trovata. In caso di più scelte ottiene quella il cui orario è meno distante da centerX
     */
    public static Misurazione findNearestMisurazione(DateT centerX, TipoMisurazione filter) {
        Misurazione best = null;
        try {
            // Seleziona le misurazioni a partire da mezz'ora di distanza dall'ascissa
            Cursor cursor = TableMisurazioni.n.c(Misurazione.a(centerX.a(1800000L)));

            // Ciclo di ricerca della misurazione più vicina
            while (!TableMisurazioni.n.c(cursor)) {
                Misurazione e = TableMisurazioni.n.e(cursor);

                // Se la misurazione rientra nell'intervallo passato, considera la migliore
                if (((filter == null) || (e.n() == filter)) &&
                        (DateT.b(e.d(), centerX) >= -1800000L)) {
                    // Oltre la mezz'ora successiva termina la ricerca con la migliore memorizzata
                    if (DateT.b(e.d(), centerX) > 1800000L) {
                        // Records are ordered by time, so once one is past the half-hour after
                        // centerX no later one can be closer.
                        break;
                    }

                    // Aggiorna con quella più vicina, non necessariamente l'ultima
                    if ((best == null) ||
                            (Math.abs(DateT.b(e.d(), centerX)) < Math.abs(DateT.b(best.d(), centerX)))) {
                        best = e;
                    }
                }
            }
        } catch (TableTException e) {
            if (TraceHelper.a()) {
                TraceHelper.a(false);
            }
            // A table error yields null, the same result as finding no record.
            return null;
        }
        return best;
    }

    /**
     * Genera il testo informativo relativo all'ascissa selezionata.
     * <p> Usa il formattatore specificato per la misurazione trovata da {@link #findNearestMisurazione(DateT, TipoMisurazione)}</p>
     * @param formatter Formattatore della misurazione
     */
    public String buildInfoText(Keys formatter) {
         // The shared infoBuilder is reused across calls, so building is serialized on the chart.
         synchronized (this) {
            Misurazione mis = findMisurazioneAtSelection(null);
            Misurazione man = findMisurazioneAtSelection(TipoMisurazione.MANUALE);

            // Crea o ripulisce la stringa per le informazioni
            if (infoBuilder == null) {
                // Allocated once lazily and then only cleared, so repeated calls don't create a
                // new builder.
                infoBuilder = new StringBuilder(400);
            }
            infoBuilder.setLength(0);

            // Aggiunge l'eventuale nota manuale
            if ((man != null) && !man.h().equals("")) {
                infoBuilder.append("\n").append(man.h());
            }

            // Aggiunge l'eventuale misura (Integer.MIN_VALUE indica il valore nullo)
            if ((mis != null) && mis.a(GlicemiaBase.m()) != Integer.MIN_VALUE) {
                String measure = GlicemiaBase.m().a(mis, formatter.a(Keys.b(
                        Misurazione.a, Misurazione.e, Misurazione.d, Misurazione.c
                )));
                infoBuilder.append("\n").append(measure);
            }

            if (man != null) {

                if (man.o() != Integer.MIN_VALUE) {
                    infoBuilder.append("\n").append(StringFormatUtil.a("%1$s %2$s",
                            Settings.N.a(man.o()), man.f()));
                }

                // Valori nutrizionali associati all'orario della misurazione
                boolean output = true;
                double value;

                // Calorie non nulle superiori a mezza unità
                if (((value = NutrientTable.n.a(man.d(), Nutriente.CALORIE)) !=
                        -2.147483648E09) && (value > 0.5)) {
                    infoBuilder.append("\n");
                    infoBuilder.append(Nutriente.CALORIE.getFormat().a(Math.round(value)));
                    output = false;
                }

                // Carboidrati
                if (((value = NutrientTable.n.a(man.d(), Nutriente.CARBOIDRATI)) !=
                        -2.147483648E09) && (value > 0.5)) {
                    infoBuilder.append(output ? "\n" : ", ");
                    infoBuilder.append(Nutriente.CARBOIDRATI.getFormat().a(Math.round(value)));
                    output = false;
                }

                // Grassi
                if (((value = NutrientTable.n.a(man.d(), Nutriente.GRASSI)) !=
                        -2.147483648E09) && (value > 0.5)) {
                    infoBuilder.append(output ? "\n" : ", ");
                    infoBuilder.append(Nutriente.GRASSI.getFormat().a(Math.round(value)));
                    output = false;
                }

                // Proteine
                if (((value = NutrientTable.n.a(man.d(), Nutriente.PROTEINE)) !=
                        -2.147483648E09) && (value > 0.5)) {
                    infoBuilder.append(output ? "\n" : ", ");
                    infoBuilder.append(Nutriente.PROTEINE.getFormat().a(Math.round(value)));
                }

                // Aggiunge le scorte associate
                try {
                    Cursor cursor = TableMisurazioniScorte.n.c(
                            MisurazioneScorta.a(man.d()));
                    boolean output1 = true;
                    while (!TableMisurazioniScorte.n.c(cursor)) {
                        MisurazioneScorta supply = TableMisurazioniScorte.n.e(cursor);
                        // Supplies are read from the manual record's time onward; the first one
                        // later than that time ends the scan, so only supplies at exactly that
                        // time are shown.
                        if (supply.f().compareTo(man.d()) > 0) {
                            break;
                        }

                        switch (supply.h()) {
                            case INSULINA:
                                infoBuilder.append(output1 ? "\n" : ", ");
                                infoBuilder.append(StringFormatUtil.a("%1$s %2$s", Settings.N.a(supply.e()), supply.g()));
                                output1 = false;
                                break;

                            case ACCESSORIO:
                                infoBuilder.append(output1 ? "\n" : ", ");
                                infoBuilder.append(StringFormatUtil.a("%1$s %2$s", Settings.E.a(supply.e()), supply.g()));
                                output1 = false;
                                break;

                            default:
                                // Only insulin and accessories are expected; any other type trips
                                // the trace assertion and is left out.
                                TraceHelper.a(false);
                                break;
                        }
                    }
                } catch (TableTException e) {
                    // A table error here only drops the supply list; the rest of the text is still
                    // built.
                    if (TraceHelper.a()) {
                        TraceHelper.a(false, e.getMessage());
                    }
                }

                // Aggiunge eventuale annotazione
                if (!man.i().equals("")) {
                    infoBuilder.append("\n").append(man.i());
                }

                // Aggiunge eventuale riferimento a soluzione associata
                if (man.l() != Integer.MIN_VALUE) {
                    infoBuilder.append("\n").append(Settings.U.a(man.l()));
                }

            }

            // Elimina la prima immissione di \n
            if (infoBuilder.length() > 0) {
                // Every item is appended with a leading newline, so removing the first character
                // leaves no empty line on top; an empty builder is returned as an empty string.
                infoBuilder.deleteCharAt(0);
            }

            // Ritorna la stringa
            return infoBuilder.toString();
        }
    }

}

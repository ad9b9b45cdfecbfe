package it.ct.glicemia_base.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.common.java.TimeT;
import it.ct.glicemia_base.R;
import it.ct.glicemia_base.java.AccessorioUsage;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.libre.LibrePatch;

import java.util.ArrayList;
import java.util.List;

import unnamed.Alignment;
import unnamed.AlarmSettings;
import unnamed.DerivativeFlags;
import unnamed.FormatterFactory;
import unnamed.GlucoseKeys;
import unnamed.LineJoiner;
import unnamed.StringFormatter;
import unnamed.TrendClassifier;
import unnamed.Device;
import unnamed.ValueFormatter;

/**
 * La classe GlucoseView5 serve a rappresentare graficamente una misurazione della
 * glicemia, con l'eventuale freccia di andamento, una seconda riga con la variazione,
 * il ritardo di lettura o la durata residua del sensore, ed il bolo presente.
 * <p>
 * Per il posizionamento e la dimensione è necessario agire su
 * <code>padding</code> e <code>margin</code>.<br>
 * Per il colore del testo bisogna impostare <code>textColor</code>.<br>
 * Per l'allineamento all'interno delle dimensioni è necessario utilizzare
 * l'attributo <code>alignment</code> (in alto, al centro o in basso; a sinistra,
 * al centro o a destra).
 * <p>
 * Per l'impostazione del tipo di font bisogna specificare sia <code>fontFamily</code>
 * sia <code>textStyle</code>
 * <p>
 * Per l'impostazione della dimensione del testo bisogna specificare
 * <code>textSize</code>.<br>
 * Impostarla a zero disabilita la renderizzazione del testo.
 */
@Maintain
public class GlucoseView5 extends android.view.View {
    /**
     * Entro questo intervallo della derivata la freccia piatta viene ruotata.
     */
    private static final double DELTA_MAX = 2.1;
    /**
     * Oltre questo numero di giorni dall'ultima lettura il dispositivo non viene mostrato.
     */
    private static final double MAX_LAST_READ_DAYS = 1.0;
    public static final String WARNING = "*";
    /**
     * Intervallo in giorni su cui viene sommato il bolo.
     */
    private static final double DELAY_MAX = AccessorioUsage.DELAY_BASE.add(AccessorioUsage.DELAY_MARGIN).getTotalDays();
    public static final Flags COMPACT_DERIVATIVE_UM = Flags.build(DerivativeFlags.DERIVATIVE, ValueFormatter.VALUE, ValueFormatter.SIGN, ValueFormatter.UNIT);
    /**
     * This is the compact derivative format plus the time unit. It is used when a delay or
     * lifetime text accompanies the variation.
     */
    public static final Flags DERIVATIVE_UM = COMPACT_DERIVATIVE_UM.add(ValueFormatter.UNIT_TIME);

    /**
     * Costruttore usato nei casi in cui la View viene direttamente inserita nel codice sorgente senza
     * utilizzare un file di layout.<br>
     * Non viene letto nulla, quindi le dimensioni del testo devono essere impostate esplicitamente
     * attraverso il metodo {@link #setTextSize1 setTextSize1} e {@link #setTextSize2 setTextSize2}, come sotto:
     * <pre>
     * final GlucoseView5 view = new GlucoseView5(context);
     * view.setTextSize1(20.0f);
     * view.setTextSize2(10.0f);
     * other initialization...
     * </pre>
     * @param context   il contesto
     */
    public GlucoseView5(Context context) {
        super(context);
    }

    /**
     * Costruttore usato nei casi in cui la View viene instanziata attraverso un file di layout.<br>
     * Legge configurazioni e dimensioni del testo dal file di layout, nonché il nome della classe di callback.
     * @param context   il contesto
     * @param attrs     gli attributi XML del tag
     */
    public GlucoseView5(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Errors during init are only logged. The view then keeps whatever defaults were already
        // set before the failure.
        try {
            init(context, attrs);
        }
        catch(Throwable th) {
            AppLog.error(th);
        }
    }

    /**
     * Costruttore usato nei casi in cui la View viene instanziata attraverso un file di layout, quando si deve
     * sovrascrivere lo stile.<br>
     * Legge configurazioni e dimensioni del testo dal file di layout, nonché il nome della classe di callback.
     * @param context   il contesto
     * @param attrs     gli attributi XML del tag
     * @param defaultStyle lo stile da sovrascrivere
     */
    public GlucoseView5(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        try {
            init(context, attrs);
        }
        catch(Throwable th) {
            AppLog.error(th);
        }
    }

    /**
     * Calcola l'etichetta della prima riga con il valore di glicemia della misurazione specificata,
     * seguito da {@link #WARNING} se il valore è fuori dalle soglie.
     * @param m     l'oggetto misurazione di una sgv
     * @return      l'etichetta
     */
    public static String getLabel11(Misurazione m) {
        // Both a null measurement and the Integer.MIN_VALUE value sentinel show "-". No warning
        // mark is added in these cases.
        if(m == null) return("-");
        double glicemiaMgDl = m.getGlicemiaMgDl();
        if(glicemiaMgDl == Integer.MIN_VALUE) return("-");
        String label11 = FormatterFactory.getDefault().formatGlicemia(m, ValueFormatter.VALUE);
        // The two checks are exclusive for ordered thresholds, so at most one WARNING mark is
        // appended.
        if(glicemiaMgDl < GlucoseKeys.LOW.getDouble()) label11 += WARNING;
        if(glicemiaMgDl > GlucoseKeys.HIGH.getDouble()) label11 += WARNING;
        return(label11);
    }

    /**
     * Calcola la stringa etichetta della seconda riga sulla base della variazione della glicemia,
     * del ritardo di lettura della misurazione specificata o della durata residua del sensore,
     * e del bolo presente.
     * @param m                 l'oggetto misurazione di una sgv
     * @param derivativeMgDlMin la variazione (velocità) della glicemia in mg/dl al minuto
     * @param delayMaxMins      il ritardo in minuti da cui mostrare il tempo di lettura
     * @return                  l'etichetta
     */
    public static String getLabel21(Misurazione m, final double derivativeMgDlMin, final int delayMaxMins) {
        final LineJoiner joiner = new LineJoiner();
        joiner.separator = " ";

        final DateT sysdate = DateT.getSysdate();
        if(m != null) {
            final TimeT delay = sysdate.sub(m.getDate());

            final ValueFormatter formatter = FormatterFactory.getDefault();
            final String label2B = formatter.defaultText;
            String label2C = "";
            // The condition !(delay < delayMaxMins) means delay >= delayMaxMins. With the default
            // of 10, a reading exactly 10 minutes old already shows its delay. Passing
            // Integer.MIN_VALUE as the threshold disables the delay text.
            if((delayMaxMins != Integer.MIN_VALUE) && !(delay.getTotalMinutes() < delayMaxMins))
                label2C = LibrePatch.DELAY.format(delay);

            String lifetimeLabel = "";
            final LibrePatch patch = AppSession.instance.getLibrePatch();
            TimeT lifetime = patch == null? null: patch.getTimeLeft();
            // Lifetime text is considered only when time left is strictly greater than
            // LIFETIME_MIN. Within that range, an expired sensor shows overdue hours, under one
            // day shows hours, and up to LIFETIME_WARNING shows days. Beyond the warning,
            // lifetimeLabel stays empty.
            if((lifetime != null) && lifetime.compareTo(AlarmSettings.LIFETIME_MIN) > 0) {
                final TimeT.Format format;
                if(lifetime.compareTo(TimeT.TIME_0) <= 0) {
                    format = LibrePatch.LIFETIME_OVER_H;
                    // Time left is zero or negative here, so it is negated before formatting. This
                    // way the overdue time is formatted as a positive amount.
                    lifetime = lifetime.negate();
                    lifetimeLabel = format.format(lifetime);
                }
                else if(lifetime.getTotalDays() < 1.0d) {
                    format = LibrePatch.LIFETIME_H;
                    lifetimeLabel = format.format(lifetime);
                }
                else if(lifetime.compareTo(AlarmSettings.LIFETIME_WARNING) <= 0) {
                    format = LibrePatch.LIFETIME_D;
                    lifetimeLabel = format.format(lifetime);
                }
            }

            // variazione riportata da un minuto a cinque minuti
            final double gvpm = derivativeMgDlMin == Integer.MIN_VALUE ? derivativeMgDlMin: derivativeMgDlMin * 5d;
            // The delay label takes priority over the lifetime label. Only one of them is shown,
            // and only when neither is present does the compact form with the default text get
            // used.
            if(!label2C.isEmpty()) {
                joiner.add(formatter.formatDerivative(gvpm, label2C, DERIVATIVE_UM));
            }
            else if(!lifetimeLabel.isEmpty()) {
                joiner.add(formatter.formatDerivative(gvpm, lifetimeLabel, DERIVATIVE_UM));
            }
            else {
                joiner.add(formatter.formatDerivative(gvpm, label2B, COMPACT_DERIVATIVE_UM));
            }
        }

        // Boluses are summed over the last DELAY_MAX days up to now. This runs even when the
        // measurement is null, so the second line can still show insulin.
        final double glucoseBaseU = AppSession.instance.sumBetween(sysdate.addDays(-DELAY_MAX), sysdate, Misurazione.BOLUS);
        if(glucoseBaseU > 0)
            joiner.add(AccessorioUsage.BOLUS_FORMAT.format(glucoseBaseU, ValueFormatter.INSULIN_UNIT));

        return(joiner.toString());
    }

    /**
     * Parametri fondamentali per il disegno e l'ottimizzazione delle dimensioni del testo.
     */
    protected final DrawParams drawParams = new DrawParams();
    /**
     * Buffer riutilizzato per comporre l'etichetta label22.
     */
    protected final LineJoiner textBuffer = new LineJoiner(32);
    /**
     * Simboli da mostrare a lato della misurazione, impostati dal manager.
     */
    protected final List<Symbol> symbols = new ArrayList<>();

    /**
     * Il paint usato per renderizzare il testo.
     */
    protected Paint paint = new Paint();
    protected Typeface typeface = Typeface.DEFAULT;
    protected Alignment alignment = Alignment.CENTER;
    protected float textSize1 = paint.getTextSize();
    protected float textSize2 = paint.getTextSize();
    protected int delayMaxMins = 10;
    protected int hideAfterMins = 0;

//region Drawing data

    /**
     * La misurazione da utilizzare per il grafico della glicemia.<br>
     * Viene passata dall'esterno, per esempio dal manager.
     */
    protected Misurazione misurazione = null;
    /**
     * @return il riferimento alla misurazione corrente, {@code null} se la misurazione non
     *         c'è ancora o è "vecchia" di più di <code>hideAfterMins</code> minuti.
     */
    public Misurazione getMisurazione() {
        // The field is copied to a local so the null check and the date read see the same
        // measurement.
        final Misurazione cMisurazione = this.misurazione;
        // A hideAfterMins value of 0 or below disables hiding. When it is positive, a measurement
        // strictly older than that many minutes is reported as null.
        if((cMisurazione != null) && (hideAfterMins > 0)) {
            final long mins = DateT.getMinutesBetween(DateT.getSysdate(), cMisurazione.getDate());
            if(mins > hideAfterMins) return(null);
        }
        return(cMisurazione);
    }
    /**
     * @param misurazione   la nuova misurazione da utilizzare
     */
    public void setMisurazione(Misurazione misurazione) {
        this.misurazione = misurazione;
    }

    /**
     * Imposta l'oggetto da utilizzare per aggiornare la misurazione e i simboli da visualizzare
     * a lato della misurazione principale.
     * @param manager   il nuovo manager
     */
    public void setManager(GlucoseManager manager) {
        this.manager = manager;
    }

    /**
     * Gestore chiamato ad ogni calcolo del layout per aggiornare la misurazione e i simboli
     * da mostrare a lato.<br>
     * Può essere indicato anche nel file di layout con l'attributo <code>manager</code>,
     * specificando il nome della classe.
     */
    public interface GlucoseManager {
        /**
         * Chiamato prima di ogni calcolo del layout.
         * Ricordarsi di impostare il riferimento alla misurazione corrente.
         * @param view  la View che rappresenta la glicemia
         */
        void setMisurazione(GlucoseView5 view);
        /**
         * Ricordarsi di {@link List#clear()} ed impostare i simboli da mostrare.<br>
         * Vedere il tipo {@link Symbol} per i simboli disponibili.
         * @param symbols    la lista da svuotare e riempire per i simboli grafici
         */
        void setSymbols(List<Symbol> symbols);
    }
    protected GlucoseManager manager = null;

    /**
     * Simboli rappresentabili con il font dedicato accanto alla misurazione.
     */
    @Maintain
    public enum Symbol {
        /**
         * The double arrows repeat the single-arrow glyph rather than using a dedicated glyph.
         */
        ARROW_DOUBLE_UP("\uea01\uea01"),
        ARROW_SINGLE_UP("\uea01"),
        ARROW_FORTYFIVE_UP("\uea02"),
        ARROW_FLAT("\uea03"),
        ARROW_FORTYFIVE_DOWN("\uea04"),
        ARROW_SINGLE_DOWN("\uea05"),
        ARROW_DOUBLE_DOWN("\uea05\uea05"),
        CGM_ON("\uea11"),
        MIAOMIAO_ON("\uea12"),
        BUBBLE_MINI_ON("\uea13"),
        WATLAA_ON("\uea14"),
        BLUCON_ON("\uea15"),
        LIBRE2_ON("\uea16"),
        BATTERY_DOWN("\uea21"),
        LOST("\uea22"),
        ERROR("\uea23"),
        /**
         * Two plain spaces are used, rendered with the symbol font, to separate groups of symbols.
         */
        SPACE("  "); //due spazi

        /**
         * L'array {@link #values} per non ricrearlo ad ogni chiamata.
         */
        public static final Symbol[] values = values();
        private static final String FONT_PATH = "fonts/GlucoseView.ttf";
        private static Typeface typeface = null;
        /**
         * The type name is matched ignoring case. An unrecognised type returns null, and
         * fillFromDevice then adds nothing. A null type string is not handled here.
         */
        public static Symbol fromType(String type) {
            if(type.compareToIgnoreCase("MiaoMiao") == 0) return(MIAOMIAO_ON);
            if(type.compareToIgnoreCase("BubbleMini") == 0) return(BUBBLE_MINI_ON);
            if(type.compareToIgnoreCase("Watlaa") == 0) return(WATLAA_ON);
            if(type.compareToIgnoreCase("Blucon") == 0) return(BLUCON_ON);
            if(type.compareToIgnoreCase("Libre2") == 0) return(LIBRE2_ON);
            return(null);
        }
        private static Typeface getTypeface() {
            // The font is loaded lazily from the application assets on first use and then cached
            // in this static field. If loading fails, the exception reaches the callers, which
            // catch and log it.
            if(typeface == null) {
                final Context context = ApplicationT.getApplication();
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
            }
            return(typeface);
        }
        /**
         * Campo dati principale del tipo: il testo da rappresentare con il font dei simboli.
         */
        public final String text;

        Symbol(String text) {
            this.text = text;
        }

        /**
         * Ritorna l'enumerativo della freccia da utilizzare per la variazione specificata.
         * @param derivativeMgDlMin la velocità di variazione del glucosio
         * @return  il simbolo della freccia, {@code null} se non determinabile
         */
        public static Symbol getTrendSymbol(final double derivativeMgDlMin) {
            if(derivativeMgDlMin == Integer.MIN_VALUE)
                return(null);

            Symbol symbol = null;
            // This switch maps TrendClassifier ordinals 1 to 7 onto arrows from double up to
            // double down. Ordinal 0, or any other value, leaves the symbol null.
            switch(TrendClassifier.classify(derivativeMgDlMin).ordinal()) {
                case 1:
                    symbol = ARROW_DOUBLE_UP;
                    break;
                case 2:
                    symbol = ARROW_SINGLE_UP;
                    break;
                case 3:
                    symbol = ARROW_FORTYFIVE_UP;
                    break;
                case 4:
                    symbol = ARROW_FLAT;
                    break;
                case 5:
                    symbol = ARROW_FORTYFIVE_DOWN;
                    break;
                case 6:
                    symbol = ARROW_SINGLE_DOWN;
                    break;
                case 7:
                    symbol = ARROW_DOUBLE_DOWN;
                    break;
            }
            return(symbol);
        }
        /**
         * Aggiunge i simboli di stato del dispositivo: il tipo, la perdita del segnale o
         * gli errori, la batteria scarica, seguiti da uno spazio.
         * <p>
         * Non aggiunge nulla se il dispositivo non è collegato, se l'ultima lettura è troppo
         * vecchia o se il tipo non è riconosciuto.
         * @param symbols   la lista dei simboli da riempire
         * @param device    il dispositivo da rappresentare
         */
        public static void fillFromDevice(List<Symbol> symbols, Device device) {
            if(device.gatt == null) return;
            // A device is hidden when its last reading is one day old or more
            // (MAX_LAST_READ_DAYS).
            if(!(DateT.getDaysBetween(DateT.getSysdate(), device.lastReading.getDate()) < MAX_LAST_READ_DAYS)) return;
            final Symbol symbolDeviceType = Symbol.fromType(device.getType());
            if (symbolDeviceType != null) {
                symbols.add(symbolDeviceType);
                // 1800000 ms is 30 minutes. LOST takes precedence over ERROR, so errors are not
                // shown while the device is disconnected or stale.
                if (!device.connected || DateT.getMsBetween(DateT.getSysdate(), device.lastReading.getDate()) > 1800000)
                    symbols.add(Symbol.LOST);//non connesso o nessuna lettura da oltre 30 minuti
                else if (!device.getErrors().isEmpty()) //errori del dispositivo
                    symbols.add(Symbol.ERROR);

                final int batteryScm = device.getBattery();
                if (batteryScm != Integer.MIN_VALUE) {
                    // The battery symbol is added only for a known level of 20 or below.
                    // Integer.MIN_VALUE means the level is unknown.
                    if (batteryScm <= 20) {
                        symbols.add(BATTERY_DOWN);
                    }
                }
                // The trailing SPACE is added only when a device-type symbol was added. It
                // separates this device's symbols from whatever follows.
                symbols.add(SPACE);
            }
        }
    }
    public List<Symbol> getSymbols() { return(symbols); }

    /**
     * Contiene i parametri fondamentali per l'ottimizzazione del disegno, come le dimensioni dei bounds delle
     * varie stringhe in funzione della misurazione.
     * I metodi {@link GlucoseView5#onMeasure(int, int) onMeasure} e {@link GlucoseView5#onDraw(Canvas) onDraw}
     * usano il medesimo calcolo dei bounds.
     */
    public final class DrawParams {
        /**
         * La variazione della glicemia, usata per la freccia accanto all'etichetta del valore
         * di glicemia.
         */
        public double derivative;
        /**
         * Etichetta 1_1 corrispondente al valore glicemico.<br>
         * Calcolata con il metodo {@link GlucoseView5#getLabel11(Misurazione) getLabel11}.
         */
        public String label11;
        /**
         * Etichetta 1_2 corrispondente alla freccia della derivata.<br>
         * Calcolata con il metodo {@link GlucoseView5#getLabel12(double) getLabel12}.
         */
        public String label12;
        /**
         * Etichetta 2_1 corrispondente alla variazione e al tempo di misurazione.<br>
         * Calcolata con il metodo {@link GlucoseView5#getLabel21(Misurazione, double, int) getLabel21}.
         */
        public String label21;
        /**
         * Etichetta 2_2 corrispondente alla lista dei simboli a lato.<br>
         * Calcolata con il metodo {@link GlucoseView5#getLabel22() getLabel22}.
         */
        public String label22;
        /**
         * Bordo superiore dell'area di disegno, al netto di padding e margine.
         */
        public float top;
        /**
         * Bordo sinistro dell'area di disegno, al netto di padding e margine.
         */
        public float left;
        /**
         * Bordo inferiore dell'area di disegno, al netto di padding e margine.
         */
        public float bottom;
        /**
         * Bordo destro dell'area di disegno, al netto di padding e margine.
         */
        public float right;
        /**
         * Contiene la lunghezza del testo in pixel relativa alle etichette 1.
         */
        public float textWidth1;
        /**
         * Contiene la lunghezza del testo in pixel relativa alle etichette 2.
         */
        public float textWidth2;
        /**
         * Contiene l'altezza complessiva del testo in pixel relativa alle etichette.
         */
        public float textHeight;
        /**
         * Contiene l'ascissa in pixel da utilizzare per disegnare le etichette 1.
         */
        public float x1;
        /**
         * Contiene l'ascissa in pixel da utilizzare per disegnare le etichette 2.
         */
        public float x2;
        /**
         * Contiene l'ordinata in pixel da utilizzare per disegnare le etichette 1.
         */
        public float y1;
        /**
         * Contiene l'ordinata in pixel da utilizzare per disegnare le etichette 2.
         */
        public float y2;
        /**
         * Contiene le dimensioni del rettangolo dell'etichetta 1_1.
         */
        public final Rect bounds11 = new Rect();
        /**
         * Contiene le dimensioni del rettangolo dell'etichetta 1_2.
         */
        public final Rect bounds12 = new Rect();
        /**
         * Contiene le dimensioni del rettangolo dell'etichetta 2_1.
         */
        public final Rect bounds21 = new Rect();
        /**
         * Contiene le dimensioni del rettangolo dell'etichetta 2_2.
         */
        public final Rect bounds22 = new Rect();

        /**
         * This runs while the enclosing view is still being constructed, so it may capture null.
         * updateLayout reads the layout params again on every call.
         */
        public ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)getLayoutParams();

        public DrawParams() {
            // Rect allocato senza essere conservato
            new Rect();
        }

        @Override
        public final String toString() {
            return(StringFormatter.format(
                    "derivativeMgDl=%1$s" +
                    ", label11='%2$s'" +
                    ", label12='%3$s'" +
                    ", label21='%4$s'" +
                    ", label22='%5$s'" +
                    ", top=%6$s" +
                    ", left=%7$s" +
                    ", bottom=%8$s" +
                    ", right=%9$s" +
                    ", textWidth1=%10$s" +
                    ", textWidth2=%11$s" +
                    ", textHeight=%12$s" +
                    ", x1=%13$s" +
                    ", x2=%14$s" +
                    ", y1=%15$s" +
                    ", y2=%16$s" +
                    ", alignment='%17$s'" +
                    ", paint.align='%18$s'" +
                    ", width=%19$s" +
                    ", height=%20$s" +
                    ", getWidth()=%21$s" +
                    ", getHeight()=%22$s",
                    derivative,
                    label11,
                    label12,
                    label21,
                    label22,
                    top,
                    left,
                    bottom,
                    right,
                    textWidth1,
                    textWidth2,
                    textHeight,
                    x1,
                    x2,
                    y1,
                    y2,
                    alignment.toString(),
                    paint.getTextAlign().toString(),
                    width,
                    height,
                    getMeasuredWidth(),
                    getMeasuredHeight()
            ));
        }

        /**
         * Larghezza richiesta dalla View: la riga di testo più larga più padding e margini orizzontali.
         * @return  la larghezza in pixel
         */
        public final float requiredWidth() {
            return(Math.max(textWidth1, textWidth2) + (layoutParams == null ? 0 : layoutParams.leftMargin + layoutParams.rightMargin) + getPaddingLeft() + getPaddingRight());
        }

        /**
         * Aggiorna le etichette e calcola bounds e coordinate in pixel da utilizzare per disegnare
         * le quattro etichette, secondo l'allineamento impostato.
         */
        public final void updateLayout() {
            final GlucoseView5 view = GlucoseView5.this;
            // The manager must run before getMisurazione and getLabel22, so that the measurement
            // and the symbol list used below are the current ones.
            if(manager != null) {
                manager.setMisurazione(view);
                manager.setSymbols(view.symbols);
            }

            final Paint paint = view.paint;
            final Misurazione m = view.getMisurazione();

            // If the symbol font cannot be loaded, the arrow and symbol bounds are measured with
            // the text typeface that is still set on the paint.
            Typeface semaphoreFont = null;
            try {
                semaphoreFont = Symbol.getTypeface();
            }
            catch(Throwable th) {
                AppLog.error(th);
            }

            // The layout params are re-read here because the view may have been attached, or its
            // params replaced, since the last pass.
            layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();

            derivative = AppSession.instance.getDerivative(m);
            label11 = getLabel11(m);
            label12 = view.getLabel12(derivative);
            label21 = getLabel21(m, derivative, view.delayMaxMins);
            label22 = view.getLabel22();

            if(layoutParams == null) {
                top = view.getPaddingTop();
                left = view.getPaddingLeft();

                // width and height come from onSizeChanged and stay 0 until the first size change.
                // Before then, bottom and right can be negative.
                bottom = view.height - view.getPaddingBottom();
                right = view.width - view.getPaddingRight();
            }
            else {
                top = view.getPaddingTop() + layoutParams.topMargin;
                left = view.getPaddingLeft() + layoutParams.leftMargin;

                bottom = view.height - (view.getPaddingBottom() + layoutParams.bottomMargin);
                right = view.width - (view.getPaddingRight() + layoutParams.rightMargin);
            }

            // A text size of 0 skips measuring, so the matching bounds keep their values from the
            // previous pass.
            if(view.textSize1 > 0) {
                paint.setTypeface(view.typeface);
                paint.setTextSize(view.textSize1);
                // The label is measured with one extra "!" appended, so bounds11 is wider than the
                // label itself. The arrow is drawn at x1 + bounds11.width(), which leaves a
                // one-glyph gap between the value and the arrow.
                paint.getTextBounds(label11 + "!", 0, label11.length() + 1, bounds11);
            }
            if(view.textSize2 > 0) {
                paint.setTypeface(view.typeface);
                paint.setTextSize(view.textSize2);
                // The same trailing "!" is added here, so the symbols drawn at x2 +
                // bounds21.width() start one glyph after the second-line text.
                paint.getTextBounds(label21 + "!", 0, label21.length() + 1, bounds21);
            }
            // The arrow and symbols are measured after the labels because the paint's typeface and
            // size are switched to the symbol font here.
            if(view.textSize1 > 0) {
                if(semaphoreFont != null)
                    paint.setTypeface(semaphoreFont);
                paint.setTextSize(view.textSize1);
                paint.getTextBounds(label12, 0, label12.length(), bounds12);
            }
            if(view.textSize2 > 0) {
                if(semaphoreFont != null)
                    paint.setTypeface(semaphoreFont);
                paint.setTextSize(view.textSize2);
                paint.getTextBounds(label22, 0, label22.length(), bounds22);
            }

            // Rect.right is used rather than width(), so any left bearing of each label is
            // included in the line width.
            textWidth1 = bounds11.right + bounds12.right;
            textWidth2 = bounds21.right + bounds22.right;
            // textHeight is the full height of both lines plus the gap between them. With a zero
            // text size on one line, init also zeroes marginY.
            textHeight = bounds11.height() + view.marginY + bounds21.height();

            x1 = 0f;
            x2 = 0f;
            // The alignment ordinal is treated as a 3x3 grid in row-major order. Ordinal % 3
            // selects left, centre or right, and ordinal / 3 selects top, centre or bottom.
            switch(view.alignment.ordinal()) {
                // a sinistra
                case 0:
                case 3:
                case 6: {
                    x1 = left;
                    x2 = left;
                } break;
                // al centro
                case 1:
                case 4:
                case 7: {
                    // Line 1 is centred inside [left, right]. For example, with left=10, right=210
                    // and textWidth1=100, x1 = (200-100)/2 + 10 = 60.
                    x1 = (right - left - textWidth1) / 2f + left;
                    x2 = (right - left - textWidth2) / 2f + left;
                } break;
                // a destra
                case 2:
                case 5:
                case 8: {
                    x1 = right - textWidth1;
                    x2 = right - textWidth2;
                } break;
            }

            y1 = 0f;
            switch(view.alignment.ordinal()) {
                // in alto
                case 0:
                case 1:
                case 2: {
                    // bounds11.top is negative (it is above the baseline), so subtracting it
                    // places the top of the first line exactly at the top edge. y1 is the
                    // baseline.
                    y1 = -bounds11.top + top;
                } break;
                // al centro
                case 3:
                case 4:
                case 5: {
                    y1 = -bounds11.top + top + (bottom - top - textHeight) / 2f;
                } break;
                // in basso
                case 6:
                case 7:
                case 8: {
                    y1 = -bounds11.top + bottom - textHeight;
                } break;
            }
            // The second baseline sits below the first line's descent by marginY, plus the second
            // line's ascent.
            y2 = y1 + view.marginY + bounds11.bottom - bounds21.top;
            // Left alignment is required because every x computed above is a left edge.
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }
//endregion

//region Init
    /**
     * Initialization accessoria dal costruttore.<br>
     * Converte i valori presi dal file di layout nelle relative variabili membro della classe.
     * @param context   il contesto
     * @param attrs     gli attributi XML del tag
     * @throws IllegalArgumentException se il valore di <code>alignment</code> non è riconosciuto
     */
    public void init(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.GlucoseView,
                0, 0);

        try {
            int cGet = a.getColor(R.styleable.GlucoseView_textColor, getPaint().getColor());
            getPaint().setColor(cGet);

            // The default value 11 must match one of the Alignment values. Otherwise an unknown
            // value, including this default, throws.
            cGet = a.getInt(R.styleable.GlucoseView_alignment, 11);
            Alignment alignmentFound = null;
            for(int k=0; k<Alignment.values.length; k++)
                if(Alignment.values[k].value == cGet) {
                    alignmentFound = Alignment.values[k];
                    break;
                }
            if(alignmentFound == null)
                throw new IllegalArgumentException();
            setAlignment(alignmentFound);

            cGet = a.getInt(R.styleable.GlucoseView_textStyle, Typeface.NORMAL);
            setTypeface(Typeface.create(a.getString(R.styleable.GlucoseView_fontFamily), cGet));

            setTextSize1(a.getDimension(R.styleable.GlucoseView_textSize, getTextSize1()));
            setTextSize2(a.getDimension(R.styleable.GlucoseView_textSize2, getTextSize2()));

            setMarginY(a.getDimension(R.styleable.GlucoseView_marginY, getMarginY()));

            setDelayMaxMins(a.getInteger(R.styleable.GlucoseView_delayMaxMins, getDelayMaxMins()));
            setHideAfterMins(a.getInteger(R.styleable.GlucoseView_hideAfterMins, getHideAfterMins()));

            // The line gap is dropped when either line is disabled, so that an empty line adds no
            // height.
            if((getTextSize1() == 0) || (getTextSize2() == 0))
                setMarginY(0);

            final String className = a.getString(R.styleable.GlucoseView_manager);
            if((className != null) && !className.isEmpty()) {
                try {
                    // The manager class must have a public no-argument constructor and implement
                    // GlucoseManager. Any failure is logged and the manager stays null.
                    final Class<?> cManagerClass = Class.forName(className);
                    final Object managerObject = cManagerClass.newInstance();
                    manager = (GlucoseManager) managerObject;
                }
                catch(Throwable th) {
                    AppLog.error(th);
                }
            }
        }
        finally {
            // The TypedArray is recycled on every path, including when the alignment check throws.
            a.recycle();
        }
    }

    /**
     * Il paint che definisce il colore del testo della View.
     * @return il riferimento all'oggetto
     */
    public Paint getPaint() { return(paint); }
    /**
     * Imposta il paint che definisce il colore del testo della View.
     * @param paint il nuovo paint
     */
    public void setPaint(Paint paint) { this.paint = paint; }

    public Alignment getAlignment() { return(alignment); }
    public void setAlignment(Alignment alignment) { this.alignment = alignment; }

    private double getTrendArrowAngle(final double derivative) {
        if(derivative == Integer.MIN_VALUE)
            return(derivative);
        // The angle is derivative * 45 degrees, clamped to ±90. For example, 1.0 gives 45, 1.5
        // gives 67.5, and 2.1 gives 94.5, which is clamped to 90. The Integer.MIN_VALUE sentinel
        // is passed through unchanged so the caller can recognise it.
        return(Math.max(-90.0, Math.min(derivative * 450.0 / 10.0, 90.0)));
    }
//endregion

//region onDraw
    /**
     * Disegna sul {@link Canvas canvas} le due righe: la glicemia con la freccia di andamento e
     * l'etichetta della seconda riga con i simboli a lato.<br>
     * Le righe con dimensione del testo a zero non vengono disegnate.<br>
     * {@inheritDoc}
     * @param canvas    il canvas da utilizzare
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(canvas == null) return;
        // The layout is recomputed on every draw, so the manager is called on each frame as well
        // as on each measure.
        drawParams.updateLayout();
        if(textSize1 > 0) {
            paint.setTextSize(textSize1);
            paint.setTypeface(typeface);
            canvas.drawText(drawParams.label11, drawParams.x1, drawParams.y1, paint);
            // The arrow is drawn only for a known derivative. The paint's typeface is switched to
            // the symbol font here and is reset when the next line is drawn.
            if(drawParams.derivative != Integer.MIN_VALUE) {
                try {
                    paint.setTypeface(Symbol.getTypeface());
                }
                catch(Throwable th) { AppLog.error(th); }

                // The flat arrow is rotated only inside the open band (-DELTA_MAX, DELTA_MAX),
                // which is the same band where getLabel12 returns ARROW_FLAT. Outside that band,
                // label12 is already a directional arrow and is drawn without rotation.
                if((-DELTA_MAX < drawParams.derivative) && (drawParams.derivative < DELTA_MAX)) {
                    final double arrowAngle = getTrendArrowAngle(drawParams.derivative);
                    if (arrowAngle != Integer.MIN_VALUE) {
                        // The canvas state is saved and restored so that the rotation affects only
                        // the arrow.
                        canvas.save();
                        final float centerX = drawParams.x1 + drawParams.bounds11.width() + drawParams.bounds12.width()/2.0f;
                        final float centerY = drawParams.y1 + drawParams.bounds12.bottom - drawParams.bounds12.height()/2.0f;
                        // The angle is negated because the rotation is applied about the arrow's
                        // own centre. A rising derivative tilts the flat arrow upward, and a
                        // falling one tilts it downward.
                        canvas.rotate(-(float)arrowAngle, centerX, centerY);
                        canvas.drawText(drawParams.label12, drawParams.x1 + drawParams.bounds11.width(), drawParams.y1, paint);
                        canvas.restore();
                    }
                }
                else {
                    canvas.drawText(drawParams.label12, drawParams.x1 + drawParams.bounds11.width(), drawParams.y1, paint);
                }
            }
        }
        if(textSize2 > 0) {
            paint.setTextSize(textSize2);
            paint.setTypeface(typeface);
            canvas.drawText(drawParams.label21, drawParams.x2, drawParams.y2, paint);
            // If the symbol font fails to load, label22 is drawn with the text typeface that is
            // still set on the paint.
            try {
                paint.setTypeface(Symbol.getTypeface());
            }
            catch(Throwable th) { AppLog.error(th); }
            canvas.drawText(drawParams.label22, drawParams.x2 + drawParams.bounds21.width(), drawParams.y2, paint);
        }
    }
//endregion

//region onMeasure

    /**
     * Dimensioni effettive della View usate per il disegno sul Canvas delle stringhe.
     * Mentre i metodi {@link #onMeasure(int, int) onMeasure} impostano le dimensioni della View.
     */
    protected float width = 0;
    protected float height = 0;
    /**
     * Spaziatura verticale fra le due righe; azzerata se una delle due dimensioni del testo è zero.
     */
    protected float marginY = 0;

    public float getTextSize1() { return(textSize1); }
    public void setTextSize1(float textSize1) {
        this.textSize1 = textSize1;
    }

    public float getTextSize2() { return(textSize2); }
    public void setTextSize2(float textSize2) {
        this.textSize2 = textSize2;
    }

    public float getMarginY() { return(marginY); }
    public void setMarginY(float marginY) { this.marginY = marginY; }

    public int getDelayMaxMins() { return(delayMaxMins); }
    public void setDelayMaxMins(int delayMaxMins) {
        this.delayMaxMins = delayMaxMins;
    }

    public int getHideAfterMins() { return(hideAfterMins); }
    public void setHideAfterMins(int hideAfterMins) { this.hideAfterMins = hideAfterMins; }

    /**
     * @return  il colore del testo della glicemia
     */
    public int getTextColor() { return paint.getColor(); }
    /**
     * Imposta il nuovo colore da utilizzare per rappresentare il testo della glicemia.
     * @param textColor il nuovo colore
     */
    public void setTextColor(int textColor) {
        paint.setColor(textColor);
    }

    /**
     * @return  il Typeface per il font del testo della glicemia
     */
    public Typeface getTypeface() { return(typeface); }
    /**
     * @param typeface  il nuovo typeface da utilizzare
     */
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same updateLayout is used for measuring and drawing, so the measured size matches
        // what onDraw will place.
        drawParams.updateLayout();
        // The requested size is the text plus padding and margins. resolveSizeAndState then limits
        // it according to the parent's measure spec.
        final int measuredWidth = View.resolveSizeAndState((int)drawParams.requiredWidth(), widthMeasureSpec, 0);
        final ViewGroup.MarginLayoutParams lp = drawParams.layoutParams != null ? drawParams.layoutParams : new ViewGroup.MarginLayoutParams(0, 0);
        final int measuredHeight = View.resolveSizeAndState((int)(lp.topMargin + getPaddingTop() + drawParams.textHeight + getPaddingBottom() + lp.bottomMargin), heightMeasureSpec, 0);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Memorizza le dimensioni effettive della View usate per il disegno.
     * @param width         la nuova larghezza
     * @param height        la nuova altezza
     * @param oldwidth      la vecchia larghezza
     * @param oldheight     la vecchia altezza
     */
    @Override
    public void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        AppLog.info("GlucoseView.onSizeChanged(%1$s, %2$s, %3$s, %4$s)", width, height, oldwidth, oldheight);
        // These values feed bottom and right in updateLayout. They are the view's actual drawing
        // area, not the measured size.
        this.width = width;
        this.height = height;
    }

    /**
     * Scala le dimensioni del testo e la spaziatura verticale perché il testo stia nello spazio indicato.
     * @param widthSize     la larghezza disponibile da rispettare
     * @param heightSize    l'altezza disponibile da rispettare
     */
    public void autoSize(float widthSize, float heightSize) {
        // The layout is first computed with the current sizes, so the scale factor is measured
        // from the current text extents.
        drawParams.updateLayout();

        final float textWidth = Math.max(drawParams.textWidth1, drawParams.textWidth2);
        final float textHeight = drawParams.textHeight;

        final float textSize1A = getTextSize1();
        final float textSize2A = getTextSize2();

        final ViewGroup.MarginLayoutParams lp = drawParams.layoutParams != null ? drawParams.layoutParams : new ViewGroup.MarginLayoutParams(0, 0);
        final float availWidth = widthSize - (lp.leftMargin + getPaddingLeft() + getPaddingRight() + lp.rightMargin);
        final float availHeight = heightSize - (lp.topMargin + getPaddingTop() + getPaddingBottom() + lp.bottomMargin);
        // The smaller of the two ratios is used so the text fits in both directions. For example,
        // with 200/100 for width and 60/40 for height, the factor is 1.5 and all sizes grow by
        // half.
        final float factor = Math.min(availWidth / textWidth, availHeight / textHeight);
        this.textSize1 *= factor;
        this.textSize2 *= factor;
        // marginY is scaled together with the text so the spacing between lines keeps its
        // proportion.
        marginY *= factor;

        // The layout is recomputed so that drawParams reflects the new sizes before logging and
        // drawing.
        drawParams.updateLayout();

        AppLog.info(StringFormatter.prepare("GlucoseView5.autoSize: sizes=[%1$s, %2$s]->[%3$s, %4$s], textSizes=[%5$s, %6$s]->[%7$s, %8$s], fontSizes=[%9$s, %10$s]->[%11$s, %12$s], factor=%13$s, dp=[%14$s]"),
                widthSize,
                heightSize,
                drawParams.requiredWidth(),
                lp.topMargin + getPaddingTop() + drawParams.textHeight + getPaddingBottom() + lp.bottomMargin,
                textWidth,
                textHeight,
                availWidth,
                availHeight,
                textSize1A,
                textSize2A,
                this.textSize1,
                this.textSize2,
                factor,
                drawParams.toString());
    }
//endregion

//region Etichette
    /**
     * Ritorna l'etichetta relativa alla prima stringa del testo.
     * @return  l'etichetta
     */
    public String getLabel11() { return(getLabel11(getMisurazione())); }
    /**
     * Ritorna l'etichetta relativa alla seconda stringa del testo.
     * @return  l'etichetta
     */
    public String getLabel21(double derivativeMgDlMin) { return(getLabel21(getMisurazione(), derivativeMgDlMin, delayMaxMins)); }
    /**
     * Ritorna l'etichetta relativa alla freccia del trend.
     * @param derivativeMgDlMin il valore della variazione in mg/dL
     * @return                  l'etichetta specifica
     * @see                     Symbol
     */
    public String getLabel12(double derivativeMgDlMin) {
        if(derivativeMgDlMin == Integer.MIN_VALUE) return("");
        // Inside the band the flat glyph is always returned, and onDraw rotates it. Outside the
        // band, the classifier picks a fixed arrow.
        if((-DELTA_MAX < derivativeMgDlMin) && (derivativeMgDlMin < DELTA_MAX))
            return( Symbol.ARROW_FLAT.text);
        final Symbol symbol = Symbol.getTrendSymbol(derivativeMgDlMin);
        return(symbol != null? symbol.text: "");
    }
    /**
     * Ritorna l'etichetta relativa alla lista di simboli a lato
     * @return  l'etichetta
     */
    public String getLabel22() {
        // The shared buffer is cleared on each call. The returned string is what callers keep, not
        // the buffer.
        final LineJoiner joiner = textBuffer;
        joiner.clear();
        // Symbols are joined with no separator. Any spacing comes only from the SPACE symbol.
        joiner.separator = "";
        for(Symbol symbol: symbols)
            joiner.add(symbol.text);
        return(joiner.toString());
    }

//endregion
}

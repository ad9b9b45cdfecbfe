/*
 * Holds one sensor's serial id, model, status, start date, lifetime minute counters and per-index
 * calibration pairs m and q. Instances come from the empty constructor, from a PatchReader stream
 * in version 1, 3, 5, 6 or 7, or from PatchMerger. PatchMerger folds PatchUpdate records and other
 * patches into its own instance under flags. save writes only the version 7 layout. Ordering,
 * equality and hashing use only the serial id ignoring case, while deepEquals compares every
 * field.
 */
package it.ct.glicemia_base.java.libre;

import it.ct.common.java.DateT;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.common.java.TimeT;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import unnamed.LibreModel;
import unnamed.LibreStatus;
import unnamed.PatchCodec;
import unnamed.PatchFormatException;
import unnamed.PatchReader;
import unnamed.PatchUpdate;
import unnamed.PatchWriter;
import unnamed.StringFormatter;

/**
 * Data about patch and sensor.
 */
@Maintain
public class LibrePatch implements Comparable<LibrePatch> {
    public static final double DEFAULT_GRACE_DAYS = 0.75 / 2;    // 9h

    public static final TimeT.Setting DELAY = new TimeT.Setting(StringFormatter.decode("^<u/W#r=/pUW0'&p%"));
    public static final TimeT.Setting LIFETIME_OVER_H = new TimeT.Setting(StringFormatter.decode("^'6PZs%DP+5ZOtsr5tPrZ%.rDZ="));
    public static final TimeT.Setting LIFETIME_D = new TimeT.Setting(StringFormatter.decode("^:?=n+UP=#%n)(+q%(=qn1"));
    public static final TimeT.Setting LIFETIME_H = new TimeT.Setting(StringFormatter.decode("^:?=n+UP=#%n)(+q%(=qn/"));

    /**
     * Default curves have this many pairs, each the identity pair m=1, q=0, which are also the
     * values getM and getQ return outside the arrays.
     */
    private static final int MAX_LIVE_DAYS = 20;
    private static final double[] DEFAULT_M = new double[MAX_LIVE_DAYS];
    private static final double[] DEFAULT_Q = new double[MAX_LIVE_DAYS];

    static {
        for (int i = 0; i < DEFAULT_M.length; i++) {
            DEFAULT_M[i] = 1;
            DEFAULT_Q[i] = 0;
        }
    }

    // static fields --------------------------------------------------

    private final static ThreadLocal<LibrePatch> threadObject = new ThreadLocal<LibrePatch>() {
        @Override
        public final LibrePatch initialValue() {
            // Each thread lazily gets its own empty patch, which every getTempObject call on that
            // thread reuses.
            return new LibrePatch();
        }
    };

    // fields & getters -----------------------------------------------

    public String serialId;
    public LibreModel model; // patch model
    public LibreStatus status;
    public DateT dateStart;
    /**
     * Minutes the sensor has run, plus its official and actual lifespans. Integer.MIN_VALUE in
     * totalLifetimeMins makes getDateEnd and getTimeLeft fall back to the official total.
     */
    private int  lifetimeMins;
    private int  totalOfficialLifetimeMins;
    private int  totalLifetimeMins;
    public double[] m;
            // curve multipliers
    public double[] q;

    // static methods -------------------------------------------------

    public static String cleanSerialId(String value) {
        // Keeps only the last ten characters, so a 12-character id loses its first two; shorter
        // ids are returned unchanged.
        return (value.length() > 10)
                    ? value.substring(value.length() - 10)
                    : value
        ;
    }

    public static boolean deepEquals(LibrePatch patch1, LibrePatch patch2) {
        // The same reference, including two nulls, is equal. A null first argument with a non-null
        // second is not, and a null second is rejected by the instance deepEquals.
        return (patch1 == patch2)
                    ? true
                    : (patch1 == null)
                                ? false
                                : patch1.deepEquals(patch2)
        ;
    }

    public static String getFullSerialId(LibreModel model, String serialId) {
        StringBuilder result = new StringBuilder();
        return result.append(model.prefix).append(serialId).toString();
    }

    public static LibrePatch getTempObject(String serialId) {
        // Returns the thread's shared instance with only serialId replaced, stored without
        // cleanSerialId; the other fields keep whatever an earlier caller left. Because compareTo,
        // equals and hashCode read only serialId, it can act as a lookup key. Every call on the
        // same thread returns the same object.
        LibrePatch result = threadObject.get();
        result.serialId = serialId;
        return result;
    }

    // constructors/factories -----------------------------------------

    // private (util for each factory)
    private LibrePatch(
            String serialId,
            LibreModel model, LibreStatus status,
            DateT dateStart,
            int lifetimeMins, int totalOfficialLifetimeMins, int totalLifetimeMins,
            double[] m, double[] q)     {
        // Only the serial id is normalised; the m and q arrays are kept by reference, not copied.
        this.serialId = cleanSerialId(serialId);
        this.model = model;
        this.status = status;
        this.dateStart = dateStart;
        this.lifetimeMins              = lifetimeMins;
        this.totalOfficialLifetimeMins = totalOfficialLifetimeMins;
        this.totalLifetimeMins         = totalLifetimeMins;
        this.m = m;
        this.q = q;
    }

    private LibrePatch(LibrePatch original) {
        serialId = original.serialId;
        model = original.model;
        status = original.status;
        dateStart = original.dateStart;
        lifetimeMins = original.lifetimeMins;
        totalOfficialLifetimeMins = original.totalOfficialLifetimeMins;
        totalLifetimeMins = original.totalLifetimeMins;
        m = original.m;
        q = original.q;
    }

    // empty
    private LibrePatch() {
        // Builds an empty patch with unknown model and status, no start date and zero minutes
        // used. Both totals are 20160 minutes (14 days), and the default identity curves are used.
        this(
            "", LibreModel.UNKNOWN, LibreStatus.UNKNOWN, null,
            0, 20160, 20160, DEFAULT_M, DEFAULT_Q
        );
    }

    // from data read
    public LibrePatch(PatchReader reader) throws IOException, PatchFormatException {
        // The leading version number selects the layout. Any version other than 7, 6, 5, 3 or 1
        // throws PatchFormatException carrying the version as text.
        int version = reader.readInt();
        switch (version) {
            case 7:
                serialId = reader.readString();
                model  = LibreModel.fromCode(reader.readInt());
                status = LibreStatus.fromCode(reader.readInt());
                dateStart = reader.readDate();
                lifetimeMins              = reader.readInt();
                totalOfficialLifetimeMins = reader.readInt();
                totalLifetimeMins         = reader.readInt();

                // The pass-data string must be consumed so that the curve fields after it are read
                // from the right position.
                String s = reader.readString();
                byte[] passData = s.isEmpty() ? PatchCodec.EMPTY : PatchCodec.toBytes(s);

                // Version 7 stores the pair count before the pairs, matching save, so the arrays
                // can have any length.
                m = new double[reader.readInt()];
                q = new double[m.length];
                for (int i=0; i<m.length; i++) {
                    m[i] = reader.readDouble();
                    q[i] = reader.readDouble();
                }
                break;
            case 6:
                serialId = reader.readString();
                model  = LibreModel.fromCode(reader.readInt());
                status = LibreStatus.fromCode(reader.readInt());
                dateStart = reader.readDate();
                lifetimeMins              = reader.readInt();
                totalOfficialLifetimeMins = reader.readInt();
                totalLifetimeMins         = reader.readInt();

                String s6 = reader.readString();
                byte[] passData6 = s6.isEmpty() ? PatchCodec.EMPTY : PatchCodec.toBytes(s6);

                // Version 6 has the same fields as version 7 but always exactly 20 pairs, with no
                // count.
                m = new double[20];
                q = new double[m.length];
                for (int i=0; i<m.length; i++) {
                    m[i] = reader.readDouble();
                    q[i] = reader.readDouble();
                }
                break;
            case 5:
                serialId = reader.readString();
                // Version 5 has no model, status or pass data, and its start date is validated
                // with checkDate before use.
                model = LibreModel.UNKNOWN;
                status = LibreStatus.UNKNOWN;
                DateT scanTime = reader.readDate();
                reader.checkDate(scanTime);
                dateStart = scanTime;
                lifetimeMins              = reader.readInt();
                totalOfficialLifetimeMins = reader.readInt();
                totalLifetimeMins         = reader.readInt();

                m = new double[20];
                q = new double[m.length];
                for (int i=0; i<m.length; i++) {
                    m[i] = reader.readDouble();
                    q[i] = reader.readDouble();
                }
                break;
            case 3:
                serialId = reader.readString();
                model = LibreModel.UNKNOWN;
                status = LibreStatus.UNKNOWN;
                // Legacy layouts store no lifetime counters. Minutes used are taken as now minus
                // the start date, so a start two days ago gives 2880, and both totals default to
                // 20160.
                scanTime = reader.readLegacyDate();
                reader.checkDate(scanTime);
                dateStart = scanTime;
                lifetimeMins = (int) DateT.getSysdate().sub(dateStart).getTotalMinutes();
                totalOfficialLifetimeMins = 20160;
                totalLifetimeMins = 20160;
                m = new double[20];
                q = new double[m.length];
                for (int i=0; i<m.length; i++) {
                    m[i] = reader.readDouble();
                    q[i] = reader.readDouble();
                }
                break;
            case 1:
                serialId = reader.readString();
                model = LibreModel.UNKNOWN;
                status = LibreStatus.UNKNOWN;
                scanTime = reader.readLegacyDate();
                reader.checkDate(scanTime);
                dateStart = scanTime;
                lifetimeMins = (int) DateT.getSysdate().sub(dateStart).getTotalMinutes();
                totalOfficialLifetimeMins = 20160;
                totalLifetimeMins = 20160;
                // Version 1 has no curve pairs, so the arrays stay all zeros until the loop below
                // turns them into identity pairs.
                m = new double[20];
                q = new double[m.length];
                break;
            default:
                throw new PatchFormatException(1, reader, Integer.toString(version), null);
        }
        // fix
        serialId = cleanSerialId(serialId);
        // A zero multiplier counts as missing and is replaced by the pair m=1, q=0 whatever q
        // held, so a version 1 patch ends with 20 identity pairs.
        for (int i=0; i<m.length; i++) {
            if (m[i] == 0) {
                m[i] = 1;
                q[i] = 0;
            }
        }
    }

    // other business methods -----------------------------------------

    @Override public int compareTo(LibrePatch patch) {
        // Ordering, equality and hashCode use only the serial id, ignoring case; deepEquals
        // compares all fields.
        return serialId.compareToIgnoreCase(patch.serialId);
    }

    public boolean deepEquals(LibrePatch other) {
        // Unlike equals, this compares the serial id case-sensitively. Dates use Objects.equals,
        // so two null dates match, and curves are compared by content with Arrays.equals.
        return (other != null)
                && Objects.equals(serialId, other.serialId)
                && Objects.equals(dateStart, other.dateStart)
                && model  == other.model
                && status == other.status
                && lifetimeMins              == other.lifetimeMins
                && totalOfficialLifetimeMins == other.totalOfficialLifetimeMins
                && totalLifetimeMins         == other.totalLifetimeMins
                && Arrays.equals(m, other.m)
                && Arrays.equals(q, other.q)
        ;
    }

    @Override public boolean equals(Object o) {
        // Any LibrePatch whose serial id matches ignoring case is equal, which is consistent with
        // compareTo and hashCode.
        return (o == null)
                    ? false
                    : !(o instanceof LibrePatch)
                                ? false
                                : compareTo((LibrePatch) o) == 0
        ;
    }

    public DateT getDateEnd() {
        // A status code of 5 or more makes the end time now. Otherwise the actual total falls back
        // to the official one when it is Integer.MIN_VALUE or 0, and minutes left are clamped at
        // zero. For example, a total of 20160 with 20000 used gives now plus 160 minutes, while
        // 21000 used gives now.
        if (status.code >= 5) { return DateT.getSysdate(); }
        int totalRealMins = (totalLifetimeMins == Integer.MIN_VALUE)
                ? totalOfficialLifetimeMins
                : totalLifetimeMins;
        int minsLeft = ((totalRealMins == 0) ? totalOfficialLifetimeMins : totalRealMins) - lifetimeMins;
        if (minsLeft < 0) { minsLeft = 0; }
        return DateT.getSysdate().addMins(minsLeft);
    }

    public DateT getDateStart() { return dateStart; }

    public DateT getExpirationDate() {
        // Uses the raw actual total with no Integer.MIN_VALUE fallback, and returns null when the
        // start is unknown.
        return (dateStart == null)
                ? null
                : dateStart.addMins(totalLifetimeMins)
        ;
    }

    public String getFullSerialId() {
        return getFullSerialId(model, serialId);
    }

    public int getLifetimeMins() { return lifetimeMins; }

    public double getM(int time) {
        // time is an array index; outside the array the identity multiplier 1 is returned, for
        // example for index 25 on a 20-entry array, and getQ returns 0 the same way.
        return ((0 <= time) && (time < m.length))
                    ? m[time]
                    : 1
        ;
    }

    public LibreModel getModel() { return model; }

    public DateT getOfficialExpirationDate() {
        return (dateStart == null)
                ? null
                : dateStart.addMins(totalOfficialLifetimeMins)
        ;
    }

    public double getQ(int time) {
        return ((0 <= time) && (time < q.length))
                    ? q[time]
                    : 0
        ;
    }

    public String getSerialId() { return serialId; }

    public LibreStatus getStatus() { return status; }

    public TimeT getTimeConsumed() {
        // With a start date the elapsed wall time is used; without one, the stored minutes-used
        // counter is used.
        return (dateStart == null) ? TimeT.minutes(lifetimeMins) : DateT.getSysdate().sub(dateStart);
    }

    public TimeT getTimeLeft() {
        TimeT result1, result;
        // One estimate is expiration minus now, available only with a start date. The other is
        // total minus used minutes, with the Integer.MIN_VALUE fallback of getDateEnd but not its
        // zero fallback. The larger estimate wins and nothing is clamped. With no start date, a
        // total of 20160 and 21000 used, the result is TimeT.minutes(-840).
        result1 = (dateStart == null)
                ? null
                : getExpirationDate().sub(DateT.getSysdate())
        ;
        int totalRealMins = (totalLifetimeMins == Integer.MIN_VALUE)
                ? totalOfficialLifetimeMins
                : totalLifetimeMins;
        result = TimeT.minutes(totalRealMins - lifetimeMins);
        if (result1 != null) { result = TimeT.max(result1, result); }
        return result;
    }

    public int getTotalLifetimeMins() { return totalLifetimeMins; }

    public int getTotalOfficialLifetimeMins() { return totalOfficialLifetimeMins; }

    @Override public int hashCode() {
        int hash = 17;
        // Each character is folded through toUpperCase then toLowerCase, the same folding
        // compareToIgnoreCase uses. Ids that are equal ignoring case therefore hash alike, as
        // equals requires.
        for (int i = 0; i < serialId.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(serialId.charAt(i)));
        }
        return hash;
    }

    public void save(PatchWriter writer) {
        // Fields follow the order the version 7 branch of the reader constructor expects, ending
        // with the pair count and then the pairs interleaved as m, q.
        writer.writeInt(7); // version
        writer.writeString(serialId);
        writer.writeInt(model.code);
        writer.writeInt(status.code);
        writer.writeDate(dateStart);
        writer.writeInt(lifetimeMins);
        writer.writeInt(totalOfficialLifetimeMins);
        writer.writeInt(totalLifetimeMins);
        writer.writeString(""); // pass data, always empty

        writer.writeInt(m.length);
        for (int i = 0; i < m.length; i++) {
            writer.writeDouble(m[i]);
            writer.writeDouble(q[i]);
        }
    }

    // nested classes -------------------------------------------------

    public static final class PatchMerger {
        /**
         * These flags select which groups mergeFrom copies: identity and lifetime fields, the
         * start date, or the curve arrays. FLAG_ALL combines all three.
         */
        public static final Flags FLAG_CORE   = Flags.build("Fgbjvlpb01");
        public static final Flags FLAG_DATE   = Flags.build("Fgbjvlpb02");
        public static final Flags FLAG_CURVES = Flags.build("Fgbjvlpb03");
        public static final Flags FLAG_ALL = Flags.build(
                        FLAG_CORE,
                        FLAG_DATE,
                        FLAG_CURVES
            );

        /**
         * Starts as an empty patch that each applyUpdate and mergeFrom call changes in place.
         */
        public final LibrePatch patch = new LibrePatch();

        public final void applyUpdate(PatchUpdate update) {
            // The serial id is always taken as given, without cleanSerialId. Other fields change
            // only when the update carries a value other than the empty-patch defaults, and the
            // totals must also be positive.
            patch.serialId = update.serialId;
            if (update.model != LibreModel.UNKNOWN) { patch.model = update.model; }
            if (update.status != LibreStatus.UNKNOWN) { patch.status = update.status; }
            if (update.lifetimeMins != 20160) { patch.lifetimeMins = update.lifetimeMins; }
            if ((update.totalOfficialLifetimeMins != 20160) && (update.totalOfficialLifetimeMins > 0)) { patch.totalOfficialLifetimeMins = update.totalOfficialLifetimeMins; }
            if ((update.totalLifetimeMins != 20160) && (update.totalLifetimeMins > 0)) { patch.totalLifetimeMins = update.totalLifetimeMins; }
            // The start date is set at most once. While it is unknown and the update status
            // ordinal is 2 or 3, it becomes the update time minus the minutes used, cut to the
            // minute; for example, 10:30:45 with 90 minutes gives 09:00. The 60L factor makes the
            // product a long, so large minute counts cannot overflow int.
            if (patch.dateStart == null) {
                switch (update.status.ordinal()) {
                    case 2:
                    case 3:
                        patch.dateStart = update.time
                                .subMs(update.lifetimeMins * 60L * 1000L)
                                .trunc(DateT.Unit.MINUTE)
                        ;
                        break;
                }
            }
        }

        public final void mergeFrom(LibrePatch source, Flags flags) {
            if (source == null) { return; }
            if (flags.has(FLAG_CORE)) {
                patch.serialId = source.serialId;
                patch.model = source.model;
                patch.status = source.status;
                patch.lifetimeMins = source.lifetimeMins;
                patch.totalOfficialLifetimeMins = source.totalOfficialLifetimeMins;
                patch.totalLifetimeMins = source.totalLifetimeMins;
            }
            // Without FLAG_DATE the start date is still copied while the patch has none, and it
            // stays null if the source's is null.
            if (flags.has(FLAG_DATE) || (patch.dateStart == null)) {
                patch.dateStart = source.dateStart;
            }
            if (flags.has(FLAG_CURVES)) {
                // The curves are shared by reference with the source, not copied.
                patch.m = source.m;
                patch.q = source.q;
            }
        }

    } // PatchMerger
}

/*
 * Builds a filter for survey schedule rows from optional criteria: a start-time window, equality
 * or null checks on several columns, and two checks made in memory on field status and sequence
 * id. getSQLWhere turns the column criteria into a WHERE fragment with ? placeholders, and
 * setSQLParams binds their values. Both walk the criteria in the same order and skip the same
 * ones, so the placeholders and the bound values line up. Each column criterion is a
 * FieldTreatment holding a replaceable SQLFieldOption, which decides whether it writes a clause
 * and takes a parameter. InFieldStatus and SequenceIDStatus add nothing to the SQL and are checked
 * per survey through isAllowed.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.SurveyFieldStatus;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class StandardPsSurveyScheduleByBasicallyAnythingParams {

    /**
     * Start-time bounds in epoch milliseconds. Zero, the default, means no bound. In SQL the begin
     * bound is inclusive (>=) and the end bound is exclusive (<).
     */
    public long startTime_Begin, startTime_End;
    /**
     * The second constructor argument is the alias written before the column when add_Prefix is
     * true. Station group uses "sg" and the other columns use "s".
     */
    public final FieldTreatment surveyType = new FieldTreatment("surveytype", "s");
    public final FieldTreatment stationGroup = new FieldTreatment("sg_name", "sg");
    public final FieldTreatment fieldTech_And_Vehicle = new FieldTreatment("surveyor", "s");
    public final FieldTreatment projectID = new FieldTreatment("projectid", "s");
    public final SequenceIDStatus sequenceID = new SequenceIDStatus();
    public final InFieldStatus infieldStatus = new InFieldStatus();
    public final OfficeStatus officeStatus = new OfficeStatus();

    /**
     * Expects six elements in the order documented on init6.
     */
    protected static StandardPsSurveyScheduleByBasicallyAnythingParams byAnything(Object[] params6) {
        StandardPsSurveyScheduleByBasicallyAnythingParams result = new StandardPsSurveyScheduleByBasicallyAnythingParams();
        result.init6(params6);
        return result;
    }

    // params6: year, month (negative for the whole year), survey type, station group, field tech/vehicle, project id
    private void init6(Object[] params6) {
        // A null or non-positive year leaves both bounds at zero, so no time clause is written.
        // When the year is positive, params6[1] must be a non-null Integer because it is unboxed.
        if (params6[0] != null) {
            int year = (Integer) params6[0];
            if (year > 0) {
                int month = (Integer) params6[1];
                if (month >= 0) {
                    // The month window runs from the first of that month up to, but not including,
                    // the first of the next month. Calendar.add moves the last month into January
                    // of the following year.
                    GregorianCalendar gc = TimeUtils.newCalendar(year, month, 1);
                    startTime_Begin = gc.getTimeInMillis();
                    gc.add(Calendar.MONTH, 1);
                    startTime_End = gc.getTimeInMillis();
                } else {
                    // A negative month selects the whole year: from the first of month index 0 up
                    // to the same point one year later.
                    GregorianCalendar gc = TimeUtils.newCalendar(year, 0, 1);
                    startTime_Begin = gc.getTimeInMillis();
                    gc.add(Calendar.YEAR, 1);
                    startTime_End = gc.getTimeInMillis();
                }
            }
        }
        // Blank or whitespace-only strings become null, so the column is ignored instead of being
        // matched against an empty string.
        surveyType.mustBeIgnoredOrEqualTo(nullify((String) params6[2]));
        stationGroup.mustBeIgnoredOrEqualTo(nullify((String) params6[3]));
        fieldTech_And_Vehicle.mustBeIgnoredOrEqualTo(nullify((String) params6[4]));
        projectID.mustBeIgnoredOrEqualTo(nullify((String) params6[5]));
    }

    /**
     * Passing -1 as the month gives a whole-year window for the given year, filtered on the field
     * tech or vehicle column only.
     */
    public static StandardPsSurveyScheduleByBasicallyAnythingParams byFieldTech_Vehicle(int year, String fieldTech_Or_Vehicle) {
        StandardPsSurveyScheduleByBasicallyAnythingParams result = new StandardPsSurveyScheduleByBasicallyAnythingParams();
        result.init6(new Object[]{year, -1, null, null, fieldTech_Or_Vehicle, null});
        return result;
    }

    /**
     * No time window is set here. The status is not part of the SQL and only affects
     * InFieldStatus.isAllowed.
     */
    public static StandardPsSurveyScheduleByBasicallyAnythingParams byFieldTech_VehicleAndStatus(String fieldTech_Or_Vehicle, SurveyFieldStatus fieldStatus) {
        StandardPsSurveyScheduleByBasicallyAnythingParams result = new StandardPsSurveyScheduleByBasicallyAnythingParams();
        result.fieldTech_And_Vehicle.mustBeEqualTo(fieldTech_Or_Vehicle);
        result.infieldStatus.setAny(fieldStatus);
        return result;
    }

    /**
     * Matches every row that has any surveyor value, written as IS NOT NULL, which takes no bound
     * parameter.
     */
    public static StandardPsSurveyScheduleByBasicallyAnythingParams byAnyFieldTech_VehicleAndStatus(SurveyFieldStatus fieldStatus) {
        StandardPsSurveyScheduleByBasicallyAnythingParams result = new StandardPsSurveyScheduleByBasicallyAnythingParams();
        result.fieldTech_And_Vehicle.mustNotBeNull();
        result.infieldStatus.setAny(fieldStatus);
        return result;
    }

    private String nullify(String value) {
        if (value != null && value.trim().length() == 0) {
            return null;
        }
        return value;
    }

    /**
     * paramIndex counts the clauses written so far, including IS NULL ones, and is used only to
     * decide whether " AND" goes first. For example, with both bounds set and survey type "X", and
     * a prefix, the result is " s.starttime >= ? AND s.starttime < ? AND s.surveytype = ?". The
     * fragment has no WHERE keyword and is empty when nothing is set. The order here must match
     * setSQLParams.
     */
    public String getSQLWhere(boolean add_Prefix) {
        StringBuilder result = new StringBuilder();
        int paramIndex = 0;
        if (startTime_Begin > 0) {
            _appendParam("starttime", ">=", add_Prefix ? "s." : null, paramIndex++, result);
        }
        if (startTime_End > 0) {
            _appendParam("starttime", "<", add_Prefix ? "s." : null, paramIndex++, result);
        }
        if (surveyType.option.addSQLWhere(add_Prefix, paramIndex, result)) {
            paramIndex++;
        }
        if (fieldTech_And_Vehicle.option.addSQLWhere(add_Prefix, paramIndex, result)) {
            paramIndex++;
        }
        if (projectID.option.addSQLWhere(add_Prefix, paramIndex, result)) {
            paramIndex++;
        }
        if (officeStatus.option.addSQLWhere(add_Prefix, paramIndex, result)) {
            paramIndex++;
        }
        if (stationGroup.option.addSQLWhere(add_Prefix, paramIndex, result)) {
            paramIndex++;
        }
        return result.toString();
    }

    /**
     * With paramIndex 0 this writes " starttime >= ?". Any later clause starts with " AND".
     */
    private void _appendParam(String fieldName, String operator, String prefix, int paramIndex, StringBuilder result) {
        if (paramIndex > 0) {
            result.append(" AND");
        }
        result.append(" ");
        if (prefix != null) {
            result.append(prefix);
        }
        result.append(fieldName);
        result.append(" ");
        result.append(operator);
        result.append(" ?");
    }

    /**
     * JDBC parameter indexes start at 1. Here paramIndex counts only bound placeholders, because
     * options without a value return false and do not advance it. The criteria are visited in the
     * same order as in getSQLWhere, which keeps each value on its ? slot.
     */
    protected void setSQLParams(PreparedStatement ps) throws SQLException {
        int paramIndex = 1;
        if (startTime_Begin > 0) {
            ps.setDate(paramIndex++, new Date(startTime_Begin));
        }
        if (startTime_End > 0) {
            ps.setDate(paramIndex++, new Date(startTime_End));
        }
        if (surveyType.setSQLParam(ps, paramIndex)) {
            paramIndex++;
        }
        if (fieldTech_And_Vehicle.setSQLParam(ps, paramIndex)) {
            paramIndex++;
        }
        if (projectID.setSQLParam(ps, paramIndex)) {
            paramIndex++;
        }
        if (officeStatus.setSQLParam(ps, paramIndex)) {
            paramIndex++;
        }
        if (stationGroup.setSQLParam(ps, paramIndex)) {
            paramIndex++;
        }
    }

    /**
     * Each subclass answers two questions: does it write a clause (return value of addSQLWhere),
     * and does it bind a value (return value of setSQLParam). The two callers use these answers to
     * advance their own counters.
     */
    abstract class SQLFieldOption {

        protected final String fieldName;
        protected final String prefix;

        protected SQLFieldOption(String fn, String prefix) {
            this.fieldName = fn;
            this.prefix = prefix;
        }

        public abstract boolean addSQLWhere(boolean add_Prefix, int paramIndex, StringBuilder result);

        public abstract boolean setSQLParam(PreparedStatement ps, int paramIndex) throws SQLException;

        public boolean isSet() {
            return true;
        }
    }

    /**
     * Writes no clause and binds nothing, and isSet reports false. Every FieldTreatment starts in
     * this state.
     */
    class FieldIsIgnored extends SQLFieldOption {

        public FieldIsIgnored(String fieldName, String prefix) {
            super(fieldName, prefix);
        }

        @Override
        public boolean addSQLWhere(boolean add_Prefix, int paramIndex, StringBuilder result) {
            return false;
        }

        @Override
        public boolean setSQLParam(PreparedStatement ps, int paramIndex) throws SQLException {
            return false;
        }

        @Override
        public boolean isSet() {
            return false;
        }
    }

    /**
     * Writes a clause but returns false from setSQLParam, because IS NULL has no placeholder to
     * fill.
     */
    class FieldIsNull extends SQLFieldOption {

        protected FieldIsNull(String fn, String prefix) {
            super(fn, prefix);
        }

        @Override
        public boolean addSQLWhere(boolean add_Prefix, int paramIndex, StringBuilder result) {
            if (paramIndex > 0) {
                result.append(" AND");
            }
            result.append(' ');
            if (add_Prefix) {
                result.append(prefix);
                result.append('.');
            }
            result.append(fieldName);
            result.append(" IS NULL");
            return true;
        }

        @Override
        public boolean setSQLParam(PreparedStatement ps, int paramIndex) throws SQLException {
            return false;
        }
    }

    /**
     * Like FieldIsNull, this writes a clause without a placeholder and binds nothing.
     */
    class FieldIsNotNull extends SQLFieldOption {

        protected FieldIsNotNull(String fn, String prefix) {
            super(fn, prefix);
        }

        @Override
        public boolean addSQLWhere(boolean add_Prefix, int paramIndex, StringBuilder result) {
            if (paramIndex > 0) {
                result.append(" AND");
            }
            result.append(' ');
            if (add_Prefix) {
                result.append(prefix);
                result.append('.');
            }
            result.append(fieldName);
            result.append(" IS NOT NULL");
            return true;
        }

        @Override
        public boolean setSQLParam(PreparedStatement ps, int paramIndex) throws SQLException {
            return false;
        }
    }

    /**
     * Writes "field operator ?" and binds the single value in setSQLParam.
     */
    class FieldIsSet extends SQLFieldOption {

        private final Object value;
        private final String operator;

        public FieldIsSet(String fieldName, String prefix, Object value, String operator) {
            super(fieldName, prefix);
            this.value = value;
            this.operator = operator;
        }

        @Override
        public boolean addSQLWhere(boolean add_Prefix, int paramIndex, StringBuilder result) {
            if (paramIndex > 0) {
                result.append(" AND");
            }
            result.append(' ');
            if (add_Prefix) {
                result.append(prefix);
                result.append('.');
            }
            result.append(fieldName);
            result.append(' ');
            result.append(operator);
            result.append(" ?");
            return true;
        }

        @Override
        public boolean setSQLParam(PreparedStatement ps, int paramIndex) throws SQLException {
            // An Integer value is bound with setInt. Any other value is cast to String, so the
            // value must be an Integer or a String.
            if (value instanceof Integer) {
                ps.setInt(paramIndex, (Integer) value);
            } else {
                ps.setString(paramIndex, (String) value);
            }
            return true;
        }
    }

    /**
     * Holds the column name and alias, and replaces option on each mustBe... call, so the last
     * call wins. The constructor calls ignore() so that option is never null.
     */
    class FieldTreatment {

        private final String fieldName;
        private final String prefix;
        public SQLFieldOption option;

        private FieldTreatment(String fieldName, String prefix) {
            this.fieldName = fieldName;
            this.prefix = prefix;
            ignore();
        }

        public boolean setSQLParam(PreparedStatement ps, int paramIndex) throws SQLException {
            return option.setSQLParam(ps, paramIndex);
        }

        public void ignore() {
            option = new FieldIsIgnored(fieldName, prefix);
        }

        /**
         * A null value turns the filter off instead of producing a "= ?" clause bound to null.
         */
        public void mustBeIgnoredOrEqualTo(String possibleEqualToValue) {
            if (possibleEqualToValue != null) {
                mustBeEqualTo(possibleEqualToValue);
            } else {
                ignore();
            }
        }

        public void mustBeNull() {
            option = new FieldIsNull(fieldName, prefix);
        }

        public void mustNotBeNull() {
            option = new FieldIsNotNull(fieldName, prefix);
        }

        public void mustBeEqualTo(String value) {
            option = new FieldIsSet(fieldName, prefix, value, "=");
        }

        public void mustBeEqualTo(int value) {
            option = new FieldIsSet(fieldName, prefix, value, "=");
        }
    }

    /**
     * Filters on the surveystatus column. setWaiting binds the integer 0 through the Integer
     * branch of FieldIsSet.
     */
    public class OfficeStatus extends FieldTreatment {

        private OfficeStatus() {
            super("surveystatus", "s");
            ignore();
        }

        public void setWaiting() {
            super.mustBeEqualTo(0);
        }
    }

    /**
     * Never part of the SQL. It is tested per survey through isAllowed, using the status from the
     * TrafficSurveyFieldRetrieveTimeComputer. A null fieldStatus accepts every survey.
     */
    public class InFieldStatus {

        private SurveyFieldStatus fieldStatus;
        private int useFutureHours = 0;

        /**
         * Clears any look-ahead left by setTimeToRetreive, so that only a later call to
         * setTimeToRetreive can add one.
         */
        private void setAny(SurveyFieldStatus status) {
            fieldStatus = status;
            useFutureHours = 0;
        }
        public void setScheduled() {
            setAny(SurveyFieldStatus.SCHEDULED);
        }
        public void setRetreived() {
            setAny(SurveyFieldStatus.SURVEY_COMPLETE);
        }
        /**
         * true checks against the present time. false looks 24 hours ahead, so surveys that become
         * due within the next day also match.
         */
        public void setTimeToRetreive(boolean nowOr24Hours) {
            setAny(SurveyFieldStatus.TIME_TO_GET);
            useFutureHours = nowOr24Hours ? 0 : 24;
        }

        public boolean isSet() {
            return fieldStatus != null;
        }

        protected boolean isAllowed(TrafficSurveyFieldRetrieveTimeComputer computer, TrafficSurvey ts) {
            if (!isSet()) {
                return true;
            }
            SurveyFieldStatus status = computer.getFieldStatus(ts);

            // The look-ahead applies only when the survey is currently PLACED. It then asks
            // isTimeToGet at now plus useFutureHours hours, for example now + 24 × MSEC_IN_HOUR.
            // In every other case the computed status must equal the requested one exactly.
            if (fieldStatus == SurveyFieldStatus.TIME_TO_GET && useFutureHours > 0 && status == SurveyFieldStatus.PLACED) {
                long futureTime = TimeUtils.now(true) + (useFutureHours * TimeUtils.MSEC_IN_HOUR);
                return computer.isTimeToGet(futureTime, ts);
            }
            return status == fieldStatus;
        }
    }

    /**
     * A filter on sequenceId checked in memory. It is off until mustBeSet or mustNotBeSet is
     * called, and the later call overrides the earlier one.
     */
    public class SequenceIDStatus {

        private boolean useThisFilter = false;
        private boolean setStatus;

        public void mustBeSet() {
            useThisFilter = true;
            setStatus = true;
        }

        public void mustNotBeSet() {
            useThisFilter = true;
            setStatus = false;
        }

        public boolean isSet() {
            return useThisFilter;
        }

        protected boolean isAllowed(TrafficSurveyFieldRetrieveTimeComputer computer, TrafficSurvey ts) {
            if (!isSet()) {
                return true;
            }
            // A sequenceId above 0 counts as set. Zero and negative values count as not set.
            return setStatus ? ts.sequenceId > 0 : ts.sequenceId <= 0;
        }
    }
}

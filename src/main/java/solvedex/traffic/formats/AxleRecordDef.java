package solvedex.traffic.formats;

/**
 * The values the axle records of a file hold (the VA header record), in the order they are
 * written.
 */
public class AxleRecordDef extends FieldsRecordDef<AxleFieldsEnum> {
}

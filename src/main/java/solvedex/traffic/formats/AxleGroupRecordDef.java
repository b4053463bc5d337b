package solvedex.traffic.formats;

/**
 * The values the axle group records of a file hold (the VG header record), in the order they are
 * written.
 */
public class AxleGroupRecordDef extends FieldsRecordDef<AxleGroupFieldsEnum> {
}

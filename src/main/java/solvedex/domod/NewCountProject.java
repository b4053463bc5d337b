package solvedex.domod;

import sytator.domod.CountProject;

import java.util.ArrayList;
import java.util.List;

/**
 * A count project as requested by a client, before suppliers have taken it on.
 */
public class NewCountProject extends CountProject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every new project starts with the midblock schema until changed.
	 */
	public ProjectDefaultFormTypeEnum defaultFormSchemaID = ProjectDefaultFormTypeEnum.getProjectDefaultSchemaID();

	public final SurveyInformation surveyInformation = new SurveyInformation();

	public NewCountProject(long gcProjectID)
	{
		// Takes the project ID the client's request was made under.
		super(gcProjectID, null);
	}

	/**
	 * What the client asks for and the state of the request.
	 */
	public static class SurveyInformation implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Null until the client gives one.
		 */
		public String clientProjectID1;
		/**
		 * The times and durations below are 0 until set.
		 */
		public long quoteDue;
		public long countStart;
		public long countDue;
		public long selectedQuoteID;
		public int durationHrs;
		/**
		 * A new request starts in status exists, with a sole supplier.
		 */
		public CountProjectStatus status = CountProjectStatus.exists;
		public SupplierSourceMethod supplierSourceMethod = SupplierSourceMethod.SoleSupplier;

		private final List<Long> contractOrgs = new ArrayList<>();

		/**
		 * Replaces the organisations the work may be contracted to.
		 */
		public void setContractOrgs(List<Long> orgIDs)
		{
			// Cleared first, so a null list leaves the project with no organisations and then
			// throws NullPointerException.
			contractOrgs.clear();
			// The IDs are copied, so later changes to the caller's list do not show here.
			contractOrgs.addAll(orgIDs);
		}
	}
}

/*
 * Runs a set of station rules: init installs fixed group-creation and group-assignment rules, then
 * calls the subclass's initCustomRules, which can add more through register. checkCreate,
 * checkDelete and checkAssignment each walk their lists in order, default rules before custom
 * ones, and report any rule that returns false through ThrowWimnetException. Subclasses also
 * supply isLocked, which guards group deletion and sets each group's registered flag. The lists
 * are filled only by init and register, so init must run before any check for the default rules to
 * apply.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Implemented as a plugin
 */
public abstract class StationBusinessRules implements ExtensionFrameworkComponent {

    /**
     * init appends to the default lists on each call, so calling init twice would hold and check
     * each default rule twice.
     */
    private final List<StationGroupBusinessRule> defaultGroupCreationRules = new ArrayList();
    private final List<StationGroupBusinessRule> defaultGroupAssignmentRules = new ArrayList();
    /**
     * Filled only by register: customGroupCreationRules takes group rules whose
     * isCreationOrAssignmentRule returns true, and customGroupAssignmentRules takes those that
     * return false.
     */
    private final List<StationGroupBusinessRule> customGroupCreationRules = new ArrayList();
    private final List<StationGroupBusinessRule> customGroupAssignmentRules = new ArrayList();
    private final List<StationBusinessRule> customStationCreationRules = new ArrayList();

    
    @Override
    final public String getExtensionName() {
        return "Station Business Rules";
    }
    @Override
    public boolean isExtended() {
        return true;
    }
    
    /** 
     * Rules that custom extensions implement and register.
     */
    public static interface BusinessRule {
        String getId();
        String getDescription();
    }
    public static interface StationBusinessRule extends BusinessRule {
        boolean isValidCreate(TrafficMonitoringStation station);  
    }
    public static interface StationGroupBusinessRule extends BusinessRule {
        boolean isValidCreate(SiteGroup newSg, boolean addingTheGroup); 
        boolean isValidAssignment(TrafficMonitoringStation site, SiteGroupList sgl, String groupName, StationGroupCategory category, boolean addingTheGroup);
        boolean isCreationOrAssignmentRule();
    }
    
    /**
     * StationGroupBusinessRule is tested first, so an object that implements both rule interfaces
     * goes only into a group list. A rule that implements neither subinterface is dropped without
     * error.
     */
    protected void register(BusinessRule businessRule) {
        if (businessRule instanceof StationGroupBusinessRule) {
            StationGroupBusinessRule sgbr = (StationGroupBusinessRule)businessRule;
            if (sgbr.isCreationOrAssignmentRule()) {
                customGroupCreationRules.add(sgbr);
            } else {
                customGroupAssignmentRules.add(sgbr);
            }
        } else if (businessRule instanceof StationBusinessRule) {
            customStationCreationRules.add((StationBusinessRule)businessRule);
        }
    }
    
    /**
     * Final, so a subclass cannot skip the default rules and can add its own only through
     * initCustomRules; CannotDeleteProgramOptionGroup is the only default rule that receives the
     * configuration.
     */
    final public void init(PsFactory ps, Configuration configuration) throws Exception {
        
        // =====
        // Default Rules - always enforced
        // =====
        defaultGroupCreationRules.add(new CategoryCannotBePrivateGroup());
        defaultGroupCreationRules.add(new CannotDeleteProgramOptionGroup(configuration));
        defaultGroupAssignmentRules.add(new LimitTheNumberOfAssignmentsToACategory());
        defaultGroupAssignmentRules.add(new RampGroupMustOnlyHaveRampsOrCCS());

        // =====
        // Custom rules - optional
        // =====
        initCustomRules(ps);
    }
    
    abstract protected void initCustomRules(PsFactory ps) throws Exception;
    
    /**
     * Creation and deletion share one check; the boolean handed to each rule's isValidCreate tells
     * them apart (true here, false in checkDelete).
     */
    final public void checkCreate(SiteGroup newSg) throws Exception { 
        
        checkGroupCreateOrDelete(newSg, true);
    }
    
    final public void checkDelete(SiteGroup newSg) throws Exception { 
        
        checkGroupCreateOrDelete(newSg, false);
    }
    
    /**
     * Only custom station rules exist, so with none registered every station passes; the violation
     * report gets a null category, unlike in checkAssignment.
     */
    final public void checkCreate(TrafficMonitoringStation newStation) throws Exception { 

        for (StationBusinessRule rule : customStationCreationRules) {
            if (!rule.isValidCreate(newStation)) {
                ThrowWimnetException.siteBusinessRuleViolated(newStation, rule, null);
            }
        }
    }
    
    final private void checkGroupCreateOrDelete(SiteGroup newSg, boolean addRemove) throws Exception { 

        // On delete only, a locked group is reported before any rule runs, but isLocked is
        // consulted only when at least one custom group rule, of creation or assignment kind, is
        // registered.
        if (!addRemove && (customGroupCreationRules.size() > 0 || customGroupAssignmentRules.size() > 0) && isLocked(newSg.getName())) {
            ThrowWimnetException.stationGroupIsLocked(newSg.getDescription());
        }
        
        for (StationGroupBusinessRule rule : defaultGroupCreationRules) {
            if (!rule.isValidCreate(newSg, addRemove)) {
                ThrowWimnetException.sitegroupCreateBusinessRuleViolated(newSg, rule, addRemove);
            }
        }
        
        for (StationGroupBusinessRule rule : customGroupCreationRules) {
            if (!rule.isValidCreate(newSg, addRemove)) {
                ThrowWimnetException.sitegroupCreateBusinessRuleViolated(newSg, rule, addRemove);
            }
        }
    }
    
    /**
     * Takes a group name; checkGroupCreateOrDelete uses it as the delete guard and setIsRegistered
     * uses it to set the flag.
     */
    public abstract boolean isLocked(String sitegroup);
    
    /**
     * Sets each group's registered flag to its lock state, calling isLocked once per group; an
     * empty list changes nothing.
     */
    final public void setIsRegistered(SiteGroupList list) throws Exception {
        for(int i=0; i<list.size(); i++) {
            SiteGroup sg = list.getGroup(i);
            sg.setIsRegistered(isLocked(sg.getName()));
        }
    }
    
    /**
     * Each rule receives the same arguments unchanged; a failing rule is reported together with
     * the category.
     */
    final public void checkAssignment(TrafficMonitoringStation site, SiteGroupList sgl, String groupName, StationGroupCategory category, boolean addRemove) throws Exception { 
    
        for (StationGroupBusinessRule rule : defaultGroupAssignmentRules) {
            if (!rule.isValidAssignment(site, sgl, groupName, category, addRemove)) {
                ThrowWimnetException.siteBusinessRuleViolated(site, rule, category); 
            }
        }

        for (StationGroupBusinessRule rule : customGroupAssignmentRules) {
            if (!rule.isValidAssignment(site, sgl, groupName, category, addRemove)) {
                ThrowWimnetException.siteBusinessRuleViolated(site, rule, category); 
            }
        }
    }
    
    /**
     * After init this is 2 plus the custom assignment rules; before init it is only the custom
     * count.
     */
    final public int numberOfAssignmentRules() {
        return defaultGroupAssignmentRules.size() + customGroupAssignmentRules.size();
    }
    
}

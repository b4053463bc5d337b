/*
 * Applies station property changes, writing each value either to a column of the station's SITES
 * row or as a name/value row in the station properties table, as the field's DBPropDef decides.
 * Three home-database connections are taken at construction. The delete and insert statements are
 * prepared then, while the SITES update is rebuilt only when the column or the nullness of the
 * value changes. The previous field's definition is kept, so consecutive writes to the same field
 * reuse the prepared update. close must be called to release all three connections.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.StationFieldEnum;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;

class ModifyStationPropertyTransactionImpl implements PsSite.ModifyStationPropertyTransaction
    {
    private PooledConnection connDeleteSP, connInsertSP, connUpdateS;
    private PreparedStatement psDeleteSP, psInsertSP, psUpdateS;
    /**
     * True when psUpdateS was built for a null value; null and non-null values need different SQL,
     * so a change forces a rebuild.
     */
    private boolean psUpdateSForNull;

    /**
     * Definition used by the previous modify call, compared with each new field to decide whether
     * the SITES update can be reused.
     */
    private DBPropDef lastProp = new DBPropDef("");

    private StandardPsSite psBase;

    public ModifyStationPropertyTransactionImpl(StandardPsSite base, User user) throws Exception
        {
        psBase = base;

        // deletes a station property by site id and property name
        String sqlDeleteSP = QueryStringResource.getQuery(167);

        // inserts a station property (site id, property name, value)
        String sqlInsert = QueryStringResource.getQuery(42);

        // Each statement gets its own connection from the home pool, so the delete/insert pair and
        // the SITES update run on separate connections.
        connDeleteSP = psBase.getHomeConnection(user);
        psDeleteSP = connDeleteSP.prepareStatement(sqlDeleteSP);


        connInsertSP = psBase.getHomeConnection(user);
        psInsertSP = connInsertSP.prepareStatement(sqlInsert);

        connUpdateS = psBase.getHomeConnection(user);
        // psUpdateS is prepared on demand, since the field to update varies
        }


    @Override
    public void close()
        {
        psBase.release(connDeleteSP, psDeleteSP, null);
        psBase.release(connInsertSP, psInsertSP, null);
        // psUpdateS is still null here if no SITES column was ever written; release is handed it
        // as is.
        psBase.release(connUpdateS, psUpdateS, null);
        }
    
    @Override
    public void modify(int siteId, StationFieldEnum userField, String value) throws Exception
        {
        if (userField == null)
            {
            // Do nothing
            return;
            }
        DBPropDef def = null;
        // A match with the previous call's definition marks it for reuse, so modifySitesTable can
        // keep the existing prepared update.
        if (lastProp.equals(userField.getPAUStationCodeNoPrefix()))
            {
            def = lastProp;
            def.usePreviousSitesPS = true;
            }
        else
            {
            def = new DBPropDef(userField);
            def.usePreviousSitesPS = false;
            lastProp = def;
            }

        // An empty string is stored as null, so for SITES fields the null form of the update
        // statement is chosen.
        if (value != null && value.length() == 0) // application may not correctly convert empty fields to null
            {
            value = null;
            }

        // nothing returns without writing; sites updates one column of the station's row;
        // siteprops replaces the named property row.
        switch (def.updateSITES_or_SITEPROPS())
            {
            case nothing:
                return;
            case sites:
                modifySitesTable(siteId, def, value);
                break;
            case siteprops:
                modifySitePropsTable(siteId, def.dbFieldName(), value);
                break;
            }
        }

    @Override
    public void modify(int siteId, String userFieldName, String value) throws Exception
        {
        if (userFieldName == null)
            {
            // Do nothing
            return;
            }
        DBPropDef def = null;
        // Same reuse check as the StationFieldEnum overload, but keyed on the raw field name.
        if (lastProp.equals(userFieldName))
            {
            def = lastProp;
            def.usePreviousSitesPS = true;
            }
        else
            {
            def = new DBPropDef(userFieldName);
            def.usePreviousSitesPS = false;
            lastProp = def;
            }

        if (value != null && value.length() == 0) // application may not correctly convert empty fields to null
            {
            value = null;
            }

        int result = 0;
        switch (def.updateSITES_or_SITEPROPS())
            {
            case nothing:
                return;
            case sites:
                result = modifySitesTable(siteId, def, value);
                break;
            case siteprops:
                result = modifySitePropsTable(siteId, def.dbFieldName(), value);
                break;
            }
        }


    @Override
    public void modify(int siteId, String name, double value) throws Exception
        {
        // The number is sent as text, e.g. 12.0 becomes "12.0", and then takes the string path,
        // including the reuse check.
        modify(siteId, name, Double.toString(value));
        }


    /**
     * Replaces rather than updates: any existing row is deleted and a new one inserted. The return
     * is the sum of both counts, e.g. 2 when a previous value existed and 1 when it did not.
     */
    private int modifySitePropsTable(int siteId, String name, String value) throws Exception
        {
        psDeleteSP.setInt(1, siteId);
        psDeleteSP.setString(2, name);

        int result = psDeleteSP.executeUpdate();


        psInsertSP.setInt(1, siteId);
        psInsertSP.setString(2, name);
        psInsertSP.setString(3, value);

        result += psInsertSP.executeUpdate();

        return result;
        }



    private int modifySitesTable(int siteId, DBPropDef def, Object value) throws Exception
        {
        PreparedStatement ps = null;
        // Rebuilt when the field differs from the last call, no statement exists yet, or the value
        // switched between null and non-null; e.g. writing A, A, then B rebuilds on the first and
        // third calls only.
        if (!def.usePreviousSitesPS || psUpdateS == null || psUpdateSForNull != (value == null))
            {
            // If we're changing column then we need to change sql
            if (psUpdateS != null)
                psUpdateS.close();

            // The statement text depends on the column and on whether value is null, so it is
            // rebuilt when either changes.
            psUpdateS = psBase.prepareUpdateSitesTableStatement(def.dbFieldName(), value, connUpdateS);
            psUpdateSForNull = (value == null);
            }
        ps = psUpdateS;

        int param = 1;

        // A null value binds nothing here, so the site id becomes parameter 1; otherwise it is
        // parameter 2, after the value.
        if (value != null)
            {
            // String and numeric fields are bound as text; any other field is parsed with
            // Double.parseDouble, which throws NumberFormatException on text such as "abc".
            if (def.valueIsStringOrNumeric())
                {
                // some fields may be NChar for unicode chars
                // -> send as string (not double)
                if (def.potentialSITESNChar())
                    {
                    // (may be either unicode/nchar or ascii/char)
                    setSITESString(ps, param++, value.toString());
                    }
                else
                    {
                    ps.setString(param++, value.toString());
                    }
                }
            else
                {
                // send as double
                ps.setDouble(param++, Double.parseDouble(value.toString()));
                }
            }

        ps.setInt(param++, siteId);

        int recordsAffected = ps.executeUpdate();
        return recordsAffected;
        }


    /**
     * Hook for binding text to SITES columns that may be NChar; this class uses setString and the
     * NChar subclass overrides it.
     */
    protected void setSITESString(PreparedStatement ps, int param, String value) throws Exception
        {
        ps.setString(param, value);
        }


    }

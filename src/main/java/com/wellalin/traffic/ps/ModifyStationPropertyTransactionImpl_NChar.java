/*
 * Same station property transaction, except that text for SITES columns flagged as possibly NChar
 * is bound with setNString, as national character data.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import java.sql.PreparedStatement;

final class ModifyStationPropertyTransactionImpl_NChar extends ModifyStationPropertyTransactionImpl
    {
    public ModifyStationPropertyTransactionImpl_NChar(StandardPsSite base, User user) throws Exception
        {
        super(base, user);
        }

    @Override
    protected void setSITESString(PreparedStatement ps, int param, String value) throws Exception
        {
        // NChar version
        ps.setNString(param, value);
        }

    }

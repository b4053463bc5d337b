/*
 * Declares code table lookups (a single code, one table by name, filtered lists of tables, and all
 * tables) and lists the built-in system tables as SystemCode constants. Each constant carries a
 * short table ID, a display description and the CodeTable application it belongs to. Only the
 * direction table is tied to stations; the other six use other.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.CodeTable;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.List;

/**
 * Procedures for retrieving code table data.
 * 
 *
 */
public interface PsCodes extends PsInitializable
    {
NameDescriptionInterface getCode(User user, String table, String code) throws Exception;

CodeTable getCodes(User user, String codeTable) throws Exception;

/**
 * The two booleans select system and custom tables, and fieldReference narrows the result by
 * application.
 */
List<CodeTable> getCodeTables(User user, boolean getSystemTables, boolean getCustomTables, CodeTable.CodeTableApplication fieldReference) throws Exception;

/**
 * Unlike the other lookups, this one declares no exception.
 */
List<CodeTable> getAllCodeTables(User user);


    public enum SystemCode implements NameDescriptionInterface
        {
        CODE_DIRECTION ("dir", "Direction", CodeTable.CodeTableApplication.station),
        CODE_ACCURACY ("pubacc", "Accuracy", CodeTable.CodeTableApplication.other),
        CODE_SITEFILES ("sitefiletype", "Station files", CodeTable.CodeTableApplication.other),
        CODE_PUBLISHEDAREAS ("pubareas", "Publication areas", CodeTable.CodeTableApplication.other),
        CODE_MAINTACTIONS ("maintactions", "PATR maintenance actions", CodeTable.CodeTableApplication.other),
        CODE_THRESHOLDCALC ("thresholdcalculatorclass", "Group threshold calculators", CodeTable.CodeTableApplication.other),
        CODE_ESALCALC ("esacalculatorclass", "ESAL calculators", CodeTable.CodeTableApplication.other)
        ;
        
        private CodeTable.CodeTableApplication app;
        private String id, desc;
        
        private SystemCode(String id, String desc, CodeTable.CodeTableApplication app)
            {
            this.id = id;
            this.desc = desc;
            this.app = app;
            }
        
        /**
         * Returns the short ID, so printing or concatenating a constant gives "dir" rather than
         * "CODE_DIRECTION".
         */
        @Override
        public String toString()
            {
            return id;
            }
        
        /**
         * Tells whether the table serves stations or other records, as set by each constant.
         */
        public CodeTable.CodeTableApplication getApp()
            {
            return app;
            }

        @Override
        public String getId()
            {
            return id;
            }

        @Override
        public String getDescription()
            {
            return desc;
            }

        }

    }

/*
 * Maps each Insync CSV column to a parser that converts the column text and stores it in the
 * matching InsycVehicle field. InsyncCSVDecoder picks a constant for each header column and calls
 * set once per column per row. Numbers and enums use the standard Java parsers, so text that
 * doesn't parse throws and ends the load.
 */
package com.wellalin.traffic.codecs.rythm;

import com.wellalin.traffic.codecs.miovision.ApproachBoundDir;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.StringTool;

import java.text.SimpleDateFormat;

public enum InsycVehicleField {
    Date_UTC {
        // A single formatter belongs to this constant and is reused for every row.
        private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            // Only the first 23 characters are parsed, which is exactly date, 'T', time and
            // milliseconds; anything after them is ignored, and shorter text throws.
            result.Date_UTC = sdf.parse(value.substring(0, 23)).getTime();
        }
    },
    ApproachType {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.ApproachType = ApproachBoundDir.fromName(value);
        }
    },
    Name {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.Name = value;
        }
    },
    SecondsSinceLastExit {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.SecondsSinceLastExit = Double.parseDouble(value);
        }
    },
    SecondsInZone {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.SecondsInZone = Double.parseDouble(value);
        }
    },
    SecondsSinceLastGreen {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.SecondsSinceLastGreen = Double.parseDouble(value);
        }
    },
    TurnType {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.TurnType = InsycVehicle.TurnTypeEnum.valueOf(value);
        }
    },
    SpeedOnExit {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.SpeedOnExit = Integer.parseInt(value);
        }
    },
    DayMode {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            // Only the first character is kept, and an empty value throws.
            result.DayMode = value.charAt(0);
        }
    },
    CarLength {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.CarLength = Integer.parseInt(value);
        }
    },
    LightState {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.LightState = InsycVehicle.LightStateEnum.valueOf(value);
        }
    },
    QueueLength {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            result.QueueLength = Integer.parseInt(value);
        }
    },
    AllowableTurnType {
        @Override
        public void set(String value, InsycVehicle result) throws Exception {
            // A blank value leaves the list unchanged.
            if (value.length() == 0) return;

            // One quote mark is stripped from each end, so "Left,Right" with its surrounding
            // quotes becomes Left,Right and adds both Left and Right.
            if (value.charAt(0) == '"') value = value.substring(1, value.length());
            if (value.charAt(value.length() - 1) == '"') value = value.substring(0, value.length() - 1);

            String[] fields = StringTool.split(value, ',');
            for (String f : fields) {
                // Each item is trimmed and must match a TurnTypeEnum name exactly.
                result.AllowableTurnType.add(InsycVehicle.TurnTypeEnum.valueOf(f.trim()));
            }
        }
    };

    public abstract void set(String value, InsycVehicle result) throws Exception;
}

/*
 * Models a weather warning reply: a success flag and an optional result that says whether a
 * warning is on and holds its details as text fields. Through BasicPojo it can be cached as JSON
 * under this class's name.
 */
package bn.com.bruneiweather.android.model.bo;

import bn.com.bruneiweather.android.model.BasicPojo;

public class WarningBo extends BasicPojo{

    public boolean success;
    /**
     * result starts as null, so a reader must check it before reading warningOn or data.
     */
    public Data result = null;
    
    
    public static class Data {
        public boolean warningOn;
        public WeatherInfo data;
    }
    
    public static class WeatherInfo{
        public String areaAffected = "";
        public String duration = "";
        public String expectedResult = "";
        public String currentWeather = "";
        public String issueDate = "";
        public String warningColor = "";
        public String warningID = "";
        public String warningLang = "";
        public String warningMode = "";
        public String warningType = "";
        public String target_audience = "";
    }

}

package com.galvedor.jetty;

import com.galvedor.comm.PortConfig;
import com.galvedor.prop.ui.device.UISchemes;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Operations of the host for the pages and resources that the web server does not handle itself.
 * The later additions are {@code default} methods, so existing implementations compile unchanged.
 */
public interface IExternalBrowserPages {
    
    /**
     * Whether the target of a virtual path is valid.
     *
     * @param ports Port configuration of the connection.
     * @param path Virtual path of the target.
     * @return True if the target is valid.
     */
    public boolean isTargetValid (PortConfig ports, String path);
    
    /**
     * Authenticates the access to a virtual path.
     *
     * @param ports Port configuration of the connection.
     * @param path Virtual path of the target.
     * @return True if the access is granted.
     */
    public boolean doAuthenticate (PortConfig ports, String path);
    
    /**
     * Prints the page of a virtual path.
     *
     * @param ports Port configuration of the connection.
     * @param dest Output of the page.
     * @param path Virtual path of the page.
     * @param post Post data of the HTTP request.
     * @param httpRequest HTTP request instance.
     * @param httpResponse HTTP response instance.
     * @exception IOException If writing fails.
     */
    public void print (PortConfig ports, PrintWriter dest, String path, String post,
                       HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException;
    
    /**
     * The file or resource of a virtual path.
     *
     * @param path Virtual path of the resource.
     * @param postOrBrowser Post data of the HTTP request or browser information.
     * @return The file or resource, or {@code null} if not available.
     */
    public Object getFileOrResource (String path, String postOrBrowser);
    
    /**
     * The customized application HTML file for a template.
     *
     * @param template Template file.
     * @param path Virtual path of the request.
     * @param postOrBrowser See {@link #getFileOrResource}.
     * @return File of the customized document.
     */
    public File getCustomizedAppHTML (File template, String path, String postOrBrowser);
    
    /**
     * Application-specific information for the "not available" page.
     *
     * @param appID Application identifier as requested.
     * @return Information, or {@code null} for none.
     */
    public default BrowserGate.AppInfo getAppSorryInfo (String appID) {
        // The default sends the "not available" page without application-specific information.
        return null;
    }//getAppSorryInfo
    
    /**
     * Analytics settings for {@code appID}.
     *
     * @return Settings, or {@code null} for none.
     */
    public default AppAnalytics.Settings getAppAnalytics (String appID) {
        return null;
    }//getAppAnalytics
    
    /**
     * Like {@link #getAppAnalytics(String)}, for a particular language; defaults to
     * {@code getAppAnalytics(appID)}.
     *
     * @param appID Application identifier.
     * @param lang Language code of the request, or {@code null}.
     * @return Settings for the language, or {@code null} for none.
     */
    public default AppAnalytics.Settings getAppAnalytics (String appID, String lang) {
        // Implementations that only override the one-argument form give the same settings for
        // every language.
        return getAppAnalytics(appID);
    }//getAppAnalytics
    
    /**
     * The UI modes value of {@code appID}.
     *
     * @return The UI modes value, by default that of {@code UISchemes.modesValue(0)}.
     */
    public default String getAppUIModes (String appID) {
        // The default gives every application the value of UISchemes.modesValue(0).
        return UISchemes.modesValue(0);
    }//getAppUIModes
    
    /**
     * The <i>live</i> application directory of a running application, served below
     * {@code /app/<appID>/} (see {@link AppDirectoryHandler}).
     *
     * @param appID Application identifier as requested.
     * @return The application directory, or {@code null} for an unknown application.
     */
    public default IAppDirectory getAppDirectory (String appID) {
        // The default answers 404 to every path below "/app/", as no application directory exists.
        return null;
    }//getAppDirectory
    
    /**
     * Whether the running {@code appID} is NOT allowed to be served at the connection's
     * {@code portConfig}. The default declines.
     *
     * @param portConfig Port configuration of the HTTP request.
     * @return Whether the application is refused.
     */
    public default boolean isAppRefusedOn (String appID, PortConfig portConfig) {
        // The default serves every found application on any port configuration.
        return false;
    }//isAppRefusedOn
    
    /**
     * Whether {@code origin} may access the application {@code appID}. The default declines.
     */
    public default boolean isOriginAllowed (String origin, String appID) {
        // The default refuses every origin, so only implementations that override this allow
        // cross-origin access.
        return false;
    }//isOriginAllowed
    
}//IExternalBrowserPages

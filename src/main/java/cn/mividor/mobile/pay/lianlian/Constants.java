/*
 * Codes for the LianLian flow: RQF_PAY tags the pay result message, the two ret codes select the
 * signature-check path, and SUCCESS and PROCESSING are compared with result_pay.
 */
package cn.mividor.mobile.pay.lianlian;

public final class Constants {

    public static final int BASE_ID                = 0;
    public static final int RQF_PAY                = BASE_ID+1;
    public static final int RQF_INSTALL_CHECK      = BASE_ID+2;     

    public final static String RET_CODE_SUCCESS     = "0000";
    public final static String RET_CODE_PROCESS     = "2008";
    
    public final static String RESULT_PAY_SUCCESS  		= "SUCCESS";
    public final static String RESULT_PAY_PROCESSING  	= "PROCESSING";
    public final static String RESULT_PAY_FAILURE  		= "FAILURE";
    public final static String RESULT_PAY_REFUND  		= "REFUND";

}

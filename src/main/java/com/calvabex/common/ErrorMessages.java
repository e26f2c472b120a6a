/*
 * Turns a numeric error code into a user-facing message by looking up a string resource through
 * the given Context. Codes 0 to 14 and 204, 408 and 503 select the ERROR_RESPONSE_STRING
 * resources, while the negative codes -1 to -14 select the http, storage and network resources.
 * Four codes (204, 408, -1 and -14) pass the product name from BrandConfig as a format argument,
 * so their strings carry a placeholder for it. The class has one static method and keeps no state.
 */
package com.calvabex.common;

import android.content.Context;

import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;

/**
 * Returns an error message, based on the error code.
 */
public final class ErrorMessages {
    
        /**
         * Resolves the message with a single switch. The context must be non-null because every
         * branch, including the default, calls getString on it. For example, error 11 returns the
         * file-not-found response string and error -2 returns the network connection string.
         */
        public static String getErrorMessage(Context context, int error) {
        	// Every branch assigns this variable, so the null start value is never what the method
        	// returns.
        	String errorMessage = null;
            switch (error) {
                case 0: { 
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_OPERATION_SUCCESFUL);
                	break; 
                }
                case 1: { 
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_INTERNAL_ERROR);
                	break; 
                }
                case 2: { 
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_DATE_TIME_CONFLICT);
                	break; 
                }
                case 3: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_TIME_ELAPSED);
                	break; 
                }
                case 4: {
				errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_FILE_NAME_CONFLICT);
                	break; 
                }
                case 5: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_MAX_SCHEDULE_REACHED);
                	break; 
                }
                case 6: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_RECORDING_IN_PROGRESS);
                	break; 
                }
                case 7: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_RECORDING_ALREADY_COMPLETE);
                	break; 
                }
                case 8: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_NOT_YET_RECORDED);
                	break; 
                }
                case 9: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_NEVER_SCHEDULED);
                	break; 
                }
                case 10: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_RESOURCE_BUSY);
                	break; 
                }
                case 11: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_FILE_NOT_FOUND);
                	break; 
                }
                case 12: {
	             	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_FILE_IN_USE);
	             	break; 
                }
                case 13: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_ACCESS_DENIED);
                	break; 
                }
                case 14: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_HARD_DISK_FULL);
                	break; 
                }
                // In this case and for 408, -1 and -14, the product name fills a format
                // placeholder in the resource string.
                case 204: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_REMOTE_SERVER_UNKNOWN_HAVA, BrandConfig.getProductName(context));
                	break; 
                }
                case 408: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_REMOTE_SERVER_HAVA_INACTIVE, BrandConfig.getProductName(context));
                	break; 
                }
                // Unlike 204 and 408, the 503 message takes no product name argument.
                case 503: {
                	errorMessage = context.getString(R.string.ERROR_RESPONSE_STRING_REMOTE_SERVER_INTERNAL_ERROR);
                	break; 
                }
                // Negative codes form a separate range from the positive response codes above and
                // run from -1 down to -14.
                case -1: {
                    errorMessage = context.getString(R.string.http_server_error, BrandConfig.getProductName(context));
                	break; 
                }
                case -2: {
                	errorMessage = context.getString(R.string.http_network_connection_error);
                	break; 
                }
                case -3: {
                	errorMessage = context.getString(R.string.http_response_parse_error);
                	break; 
                }
                case -4: {
                	errorMessage = context.getString(R.string.http_multiple_client_download_error);
                	break; 
                }
                case -5: {
        			errorMessage = context.getString(R.string.sd_card_absent);
        			break; 
            	}
                case -6: {
        			errorMessage = context.getString(R.string.sd_card_full);
        			break; 
            	}
                case -7: {
        			errorMessage = context.getString(R.string.http_unknown_error);
         			break; 
             	}
                case -8: {
        			errorMessage = context.getString(R.string.http_network_error);
        			break; 
            	}
                case -9: {
        			errorMessage = context.getString(R.string.http_file_size_error);
        			break; 
            	}
                case -10: {
        			errorMessage = context.getString(R.string.not_enough_external_storage);
        			break; 
            	}
                case -11: {
        			errorMessage = context.getString(R.string.http_invalid_response_from_server);
        			break; 
            	}
                // There is no case for -12, so that code reaches the default and yields the same
                // unknown-error text as -7.
                case -13: {
        			errorMessage = context.getString(R.string.http_file_not_found_on_server);
         			break; 
             	}
                case -14: {
        			errorMessage = context.getString(R.string.network_timeout_error, BrandConfig.getProductName(context));
        			break; 
            	}
                // Any code without a case, such as 15, 200 or -12, lands here and gets the
                // unknown-error text that -7 also returns.
                default: {
        			errorMessage = context.getString(R.string.http_unknown_error);
        			break; 
            	}
            }
        	
        	return errorMessage;
        }
}

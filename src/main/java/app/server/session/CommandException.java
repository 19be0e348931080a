/*
 * Exception for command failures that can carry a numeric error code; when the client asks for it,
 * that code replaces the message with a generic catalog text.
 */
package app.server.session;

import app.client.ClientManager;
import app.common.MessageCatalog;

public class CommandException extends Exception
    {
        public CommandException(String message)
        {
            super(message);
        }

        /**
         * Stays 0 unless the (message, errorCode) constructor is used, and a 0 code never selects
         * the generic message.
         */
        private int errorCode;

        public final int getErrorCode()
        {
        	return errorCode;
        }

        @Override
        public String getMessage()
        {
            String result;

            // Picks the first that applies: the catalog's generic error text formatted with the
            // code, when generic errors are on and the code is nonzero; otherwise the constructor
            // message; otherwise the class name.
            if (ClientManager.getInstance().shouldDisplayGenericError() && getErrorCode() != 0)
            {
                result = String.format(
                		ClientManager.getInstance().resolveValue(MessageCatalog.strGenericErrorMessage), 
                		getErrorCode());
            }
            else if (super.getMessage() != null)
            {
                result = super.getMessage();
            }
            else
            {
                result = CommandException.class.getName();
            }

            return result;
        }

        public CommandException(String message, int errorCode)
        {
            super(message);
            this.errorCode = errorCode;
        }

        public CommandException(String message, Throwable inner)
        {
            super(message, inner);
        }
}

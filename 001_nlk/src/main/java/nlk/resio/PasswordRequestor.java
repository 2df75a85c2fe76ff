package nlk.resio;

import java.util.Hashtable;

import nlk.base.AccountManagerInfo;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

/**
 * Mailing the passwords of a folder's accounts to its account manager. This server has no mail
 * transport configured, so the request is refused with a ResioXcp (code 49).
 */
public class PasswordRequestor
{
    public static Hashtable requestPasswordsViaEmail(ObjectId folderId, AccountManagerInfo info) throws ResioXcp
    {
        throw new ResioXcp(49, "request.passwords.via.email: no mail transport on this server");
    }
}

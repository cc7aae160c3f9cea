package com.cyrivio.fatcat.midnight;

import java.util.ArrayList;

/**
 * The fields of the last server message, as MainActivity unpacks them. The question and its
 * answers keep their values until a message overwrites them.
 */
public class comPars
{
    String ctx, act, sub, sid, mid, usr, ver;
    int sts, msts, mtim, qtim, qnum;
    ArrayList<User> users = new ArrayList<User>();
    Question question = new Question();

    static class User {
        String una, score, qsco;
        boolean away;
    }

    static class Question {
        String qtxt = "", qsco = "", qcat = "", qkey = "", qimg = "";
        Answer[] answers = {new Answer(), new Answer(), new Answer(), new Answer(), new Answer()};
    }

    static class Answer {
        String atxt = "", akey = "";
    }

    void clearUsers(){
        users.clear();
    }

    /**
     * host and away arrive as the text "true" or "false"; only away is kept, since the host flag
     * is read by MainActivity from its own entry.
     */
    void addUser(String usr, String una, String score, String qsco, String host, String away){
        User user = new User();
        user.una = una;
        user.score = score;
        user.qsco = qsco;
        user.away = away.equals("true");
        users.add(user);
    }
}

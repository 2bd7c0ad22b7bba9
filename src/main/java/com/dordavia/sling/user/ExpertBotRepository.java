package com.dordavia.sling.user;

/**
 * The expert bots a user has taken: bot sessions (user_bot_script) on topics with the expert
 * enabled (topic.isExpertEnabled).
 */
public class ExpertBotRepository {

    private static final ExpertBotRepository instance = new ExpertBotRepository();

    public static ExpertBotRepository getInstance() {
        return instance;
    }

    /** The expert-enabled topics the user has taken a bot of; topicId -1 counts every topic. */
    public int getExpertBotCount(String userName, int topicId) {
        String sql = "SELECT COUNT(DISTINCT s.topicId) FROM user_bot_script s JOIN topic t ON t.trendId = s.topicId"
                + " WHERE s.userName = ? AND t.isExpertEnabled = 1";
        if (topicId == -1) {
            return Rows.count(sql, userName);
        }
        return Rows.count(sql + " AND s.topicId = ?", userName, topicId);
    }

    public boolean hasExpertBots(String userName, int topicId) {
        return getExpertBotCount(userName, topicId) > 0;
    }
}

/*
 * Holds the full data of one topic, which can be converted two ways: cloneTopic() produces a model
 * Topic, and the static clone() copies a detail into a new instance tagged with a type. The tag is
 * stored in typeClass as TopicHeader, TopicBody or TopicFooter, chosen by the matching
 * TOPIC_HEADER, TOPIC_BODY or TOPIC_FOOTER string. Each copy is shallow: user, board, reaction
 * counts and lists are shared with the source.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.network.response.model.Reactions;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.network.response.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TopicDetailResponse extends BaseResponse implements Serializable {

    /**
     * These are the accepted values for clone()'s topicType; any other string leaves typeClass
     * null.
     */
    public static final String TOPIC_HEADER = "header";
    public static final String TOPIC_BODY = "body";
    public static final String TOPIC_FOOTER = "footer";

    public String id;
    public String title;
    public String body;
    public List<String> my_reactions = new ArrayList<>();
    public String excerpt;

    public String attachment_type;
    public String attachment_url;

    public int replies_count;
    public int views_count;

    public String ts;

    public boolean favorited;

    public boolean closed;

    public Reactions reactions_count;

    public User user;
    public Board board = new Board();

    /**
     * Raw Class holding one of the marker classes below, or null when unset.
     */
    public Class typeClass;

    /**
     * Empty marker class whose Class object serves as the header tag.
     */
    public abstract static class TopicHeader {
    }

    /**
     * Empty marker class whose Class object serves as the body tag.
     */
    public abstract static class TopicBody {
    }

    /**
     * Empty marker class whose Class object serves as the footer tag.
     */
    public abstract static class TopicFooter {
    }

    /**
     * Copies id, title, excerpt, attachment fields, ts, user and board, and turns the int counts
     * into strings, so replies_count 12 becomes "12". body, favorited, closed and reaction data
     * are not carried over.
     */
    public Topic cloneTopic() {
        Topic topic = new Topic();
        topic.id = id;
        topic.title = this.title;
        topic.excerpt = this.excerpt;
        topic.attachment_type = this.attachment_type;
        topic.attachment_url = this.attachment_url;
        topic.replies_count = String.valueOf(this.replies_count);
        topic.views_count = String.valueOf(this.views_count);
        topic.ts = this.ts;
        topic.user = new User();
        topic.user = this.user;
        topic.board = new Board();
        topic.board = this.board;
        return topic;
    }

    /**
     * Copies every field declared here except typeClass, then tags the copy. topicType must be
     * non-null, because a switch on a null String throws NullPointerException. The BaseResponse
     * fields are not copied, and the copy gets its own fresh KoalaError.
     */
    public static TopicDetailResponse clone(TopicDetailResponse topicDetailResponse, String topicType) {
        TopicDetailResponse topicDetail = new TopicDetailResponse();

        topicDetail.id = topicDetailResponse.id;
        topicDetail.title = topicDetailResponse.title;
        topicDetail.body = topicDetailResponse.body;
        topicDetail.excerpt = topicDetailResponse.excerpt;

        topicDetail.attachment_type = topicDetailResponse.attachment_type;
        topicDetail.attachment_url = topicDetailResponse.attachment_url;

        topicDetail.replies_count = topicDetailResponse.replies_count;
        topicDetail.views_count = topicDetailResponse.views_count;

        topicDetail.favorited = topicDetailResponse.favorited;

        topicDetail.closed = topicDetailResponse.closed;

        topicDetail.ts = topicDetailResponse.ts;

        topicDetail.user = new User();
        topicDetail.user = topicDetailResponse.user;

        topicDetail.board = new Board();
        topicDetail.board = topicDetailResponse.board;

        topicDetail.reactions_count = new Reactions();
        topicDetail.reactions_count = topicDetailResponse.reactions_count;

        topicDetail.my_reactions = new ArrayList<>();
        topicDetail.my_reactions = topicDetailResponse.my_reactions;

        // Example: passing "body" sets typeClass to TopicBody.class.
        topicDetail.setTypeClass(topicType);

        return topicDetail;
    }

    /**
     * With no default branch, an unrecognised string falls through and leaves typeClass unchanged.
     */
    private void setTypeClass(String typeClass) {
        switch (typeClass) {
            case TOPIC_HEADER:
                this.typeClass = TopicHeader.class;
                break;

            case TOPIC_BODY:
                this.typeClass = TopicBody.class;
                break;

            case TOPIC_FOOTER:
                this.typeClass = TopicFooter.class;
                break;
        }
    }

}

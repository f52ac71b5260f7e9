package com.valraren.gamesdk.models;

import android.os.Parcel;

import com.valraren.gamesdk.core.SdkConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    @Test
    public void configParsesPaymentGroupsAndSurvivesMissingData() throws Exception {
        // org.json accepts unquoted keys and single-quoted strings, so these replies need no
        // escaping. Scoin groups carry items with amounts, Google Play groups carry options.
        SdkConfig config = SdkConfig.fromJson(new JSONObject("{status:true,data:{app_status:'InReview',"
                + "login_methods:['LOGIN_SCOIN','LOGIN_GOOGLE'],sdk_button:true,check_version:true,"
                + "payment_info:{currency_type:'STRING',currency_value:'Kim cương',currency:'KC'},"
                + "payment_groups:[{name:'PAYMENT_SCOIN',description:null,items:[{name:'Gói 1',"
                + "amounts:[{amount:20000,value:'100'}]}]},"
                + "{name:'PAYMENT_GOOGLE_PLAY',options:[{sku:'kc100',price:22000,amount:'100'}]}]}}"));
        assertEquals("InReview", config.getAppStatus());
        // The list is pinned as an ArrayList, not merely a List.
        assertTrue(config.getLoginMethods() instanceof ArrayList);
        assertEquals("LOGIN_GOOGLE", config.getLoginMethods().get(1));
        assertTrue(config.isSdkButtonEnabled() && config.shouldCheckVersion());
        // No log flag in the reply means logging is off.
        assertFalse(config.isLogEnabled());
        assertEquals("Kim cương", config.getPaymentInfo().currencyValue);
        List<GameCatalog> groups = config.getPaymentGroups();
        // A JSON null description becomes an empty string.
        assertEquals("", groups.get(0).description);
        // amount is boxed, hence the cast; price is a plain int.
        assertEquals(20000, (int) groups.get(0).items.get(0).amounts.get(0).amount);
        assertEquals(22000, groups.get(1).options.get(0).price);

        // The Scoin packages travel to the payment screen in a Bundle: the nested amounts must
        // come back from the parcel.
        Parcel parcel = Parcel.obtain();
        groups.get(0).items.get(0).writeToParcel(parcel, 0);
        // Rewind before reading, or createFromParcel starts past the written data.
        parcel.setDataPosition(0);
        ProductItem copy = ProductItem.CREATOR.createFromParcel(parcel);
        assertEquals("Gói 1", copy.name);
        assertEquals("100", copy.amounts.get(0).value);

        // A reply without data (e.g. a cached error reply) still gives a usable config.
        SdkConfig empty = SdkConfig.fromJson(new JSONObject("{status:false}"));
        assertTrue(empty.getLoginMethods().isEmpty());
        // Missing data gives empty login methods but null payment groups, so callers must check
        // the groups for null.
        assertNull(empty.getPaymentGroups());
    }

    @Test
    public void sessionUserAndListsParseAsCallersRead() throws Exception {
        ScoinSession session = ScoinSession.fromJson(new JSONObject("{status:true,error_code:0,data:{"
                + "user_id:'42',user_name:'tester',access_token:'tok',account_type:2}}"));
        assertEquals("tok", session.accessToken);
        assertEquals(2, session.accountType);
        // Without an access_token there is no session: null.
        assertNull(ScoinSession.fromJson(new JSONObject("{status:true,data:{user_id:'42'}}")));

        UserInfo user = UserInfo.fromJson(new JSONObject("{status:true,data:{username:'tester',"
                + "mobile:null,id_number:'0123456789',facebook:'fb@example.com',is_locked:true}}"));
        // A null mobile and an absent google field both read as an empty string.
        assertEquals("", user.phone);
        assertEquals("", user.googleAccount);
        assertEquals("fb@example.com", user.facebookAccount);
        assertTrue(user.isLocked);
        assertFalse(user.isForeigner);

        List<CardItem> cards = CardItem.parseCards(new JSONObject("{data:[{card_type:1,card_name:'Viettel',"
                + "amounts:[{amount:10000,ingame_amount:100}]}]}"));
        assertEquals(0, cards.get(0).amounts.get(0).promotionAmount, 0);
        assertEquals("", cards.get(0).notice);

        // The support API uses capitalised keys; a numeric ChatId is kept as the text "12".
        List<SupportRequest> requests = SupportRequest.parseList(new JSONObject("{Status:1,Data:[{Id:7,"
                + "ChatId:12,Title:'t',Message:'m',Status:'Mới'}]}"));
        assertEquals("12", requests.get(0).chatId);
        // No Data gives an empty list, while news without data gives null.
        assertTrue(SupportRequest.parseList(new JSONObject("{Status:1}")).isEmpty());

        assertNull(NewsItem.parseNewsList(new JSONObject("{status:false}")));
        assertEquals("kc", NewsItem.parseNewsList(new JSONObject("{data:[{title:'kc',content:'c'}]}")).get(0).title);
        assertNull(GoogleAccountInfo.fromJson(new JSONObject("{error:'invalid_token'}")));
    }
}

package com.gardevo.eva.network.model.response.contacts;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

/**
 * Базовый класс для контакта в списке - для {@link NetContactsList}
 */
public class NetContact extends EvaNetBaseObject {

    /** id контакта */
    public String id;
    /** наименование организации контакта */
    @SerializedName("company_name")
    public String companyName;
    /** имя */
    @SerializedName("first_name")
    public String firstName;
    /** фамилия */
    @SerializedName("last_name")
    public String lastName;
    /** должность */
    public String position;
    /** email */
    public String email;
    /** наименование подразделения, если информация известна */
    public String department;
    /** телефон */
    public String phone;
    /** телефон сотовый */
    public String cell;
    /** дополнительная информация о контакте */
    @SerializedName("additional_information")
    public String additionalInformation;
    /** отображаемый заголовок контакта */
    public String title;
    /** Название компании */
    public String company;
    /** регион местонахождения */
    @SerializedName("location_name")
    public String locationName;
}
